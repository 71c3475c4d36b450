/*
 * Moves a falling item over game time. x and rotation change linearly, and y follows a parabola
 * pulled downward by acceleration. While dragged is set, updateGameTime leaves cx and cy as they
 * are. getTimeUntilOut solves the same motion for the moment the item crosses a given height.
 * matchPos is a square hit test around the current position.
 */
package no.melmeren.aldente.ivar.dontdoit.model;

import android.graphics.PointF;

import javax.microedition.khronos.opengles.GL10;

import no.melmeren.aldente.ivar.dontdoit.util.GLUtil;

public class Item {

    private static final float OUT_Y_VALUE = -0.8f;

    ItemType itemType;

    long startTime;
    long exitTime;
    float ix;
    float iy;
    float sx;
    float sy;
    float size;
    /**
     * Downward acceleration per game-time unit squared, also used by getCurrentSpeedY and
     * getTimeUntilOut.
     */
    float acceleration = 0.0000005f;

    float ir;
    float sr;

    float cx;
    float cy;
    float cr;

    boolean dragged = false;
    boolean endItem = false;
    boolean hasBeenMultiDragged = false;
    float tx;
    float ty;

    public void updateGameTime(long currentGameTime) {
        if (!dragged) {
            long dt = currentGameTime - startTime;
            cx = ix + sx * dt;
            // y = iy + sy·t − a·t²
            cy = iy + sy * dt - acceleration * dt * dt;
            cr = ir + sr * dt;
        }
    }

    public float getCurrentSpeedY(long currentGameTime) {
        long dt = currentGameTime - startTime;
        // Derivative of the y formula: vertical speed at the given time.
        return sy - acceleration * dt;
    }

    public float getTimeUntilOut(float outYValue) {
        float offset = iy - outYValue;
        // Solves a·t² − sy·t − (iy − out) = 0 for its larger root. With sy=0, a=5e-7, iy=0.2 and
        // out=−0.8, offset is 1 and the square root is about 0.001414, so t is about 1414.
        float timeUntilOut = (float) Math.sqrt(sy * sy + 4 * acceleration * offset);
        timeUntilOut = (sy + timeUntilOut) / (2 * acceleration);
        // The cast to long cuts off the fraction, so the float result is a whole number.
        return (long) timeUntilOut;
    }

    public float getTimeUntilOut() {
        return getTimeUntilOut(OUT_Y_VALUE);
    }

    public boolean matchPos(PointF pos) {
        // Chebyshev distance, so the hit area is a square that reaches size in each direction from
        // the centre.
        float dist = Math.max(Math.abs(pos.x - cx), Math.abs(pos.y - cy));
        return dist <= size;
    }

    /**
     * This "draw" makes assumptions about the real world coordinates, texture and vertex buffers,
     * and does just passes the requested parameters to GLUtil.drawTexturedRect.
     */
    public void draw(GL10 gl) {
        GLUtil.drawTexturedRect(gl, itemType.textureId, cx, cy, cr, size, itemType.vertexBuffer, itemType.textureInfo.textureCoords);
    }
}
