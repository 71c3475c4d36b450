/*
 * Models one short-lived overlay that drifts in a straight line and pulses its opacity and size
 * over LIFE_TIME game-time units. updateGameTime must run before draw, because draw only reads the
 * cx, cy, currentAlpha and currentSize fields it computes. The texture and quad come from the
 * shared CoverType.
 */
package no.melmeren.aldente.ivar.dontdoit.model;

import javax.microedition.khronos.opengles.GL10;

import no.melmeren.aldente.ivar.dontdoit.util.GLUtil;

public class Cover {

    public static final long LIFE_TIME = 2000;
    private static final long FADE_IN_TIME = LIFE_TIME / 20;
    /**
     * With LIFE_TIME 2000, fade-in lasts 100 and the fade-out span is the remaining 1900.
     */
    private static final long FADE_OUT_TIME = LIFE_TIME - FADE_IN_TIME;

    CoverType coverType;

    long startTime;
    float ix;
    float iy;
    float sx;
    float sy;
    float maxAlpha;
    float maxSize;

    float currentAlpha;
    float cx;
    float cy;
    float currentSize;

    public void updateGameTime(long currentGameTime) {
        float dt = currentGameTime - startTime;
        cx = ix + sx * dt;
        cy = iy + sy * dt;

        if (dt < FADE_IN_TIME) {
            // Alpha rises from half of maxAlpha to full, and size grows from 7/8 to full. At
            // dt=50, alpha is 0.75·maxAlpha and size is 15/16·maxSize.
            currentAlpha = maxAlpha * (1 + (dt / FADE_IN_TIME)) / 2;
            currentSize = maxSize * (7 + (dt / FADE_IN_TIME)) / 8;
        } else if (dt < (LIFE_TIME)) {
            // A half cosine takes alpha from maxAlpha at dt=100 down to 0 at dt=2000.
            currentAlpha = maxAlpha * (1 + (float) Math.cos(Math.PI * (dt - FADE_IN_TIME) / (FADE_OUT_TIME))) / 2;
            currentSize = maxSize;
        } else {
            // currentSize keeps its last value; only alpha drops to zero.
            currentAlpha = 0;
        }
    }

    /**
     * This "draw" makes assumptions about the real world coordinates, texture and vertex buffers,
     * and does just passes the requested parameters to GLUtil.drawTexturedRect.
     */
    public void draw(GL10 gl) {
        // Scales the colour channels by alpha as well as the alpha channel itself.
        gl.glColor4f(currentAlpha, currentAlpha, currentAlpha, currentAlpha);

        GLUtil.drawTexturedRect(gl, coverType.textureId, cx, cy, 0, currentSize, coverType.vertexBuffer, coverType.textureInfo.textureCoords);

        // Resets the colour so later draws are not tinted.
        gl.glColor4f(1, 1, 1, 1);
    }
}
