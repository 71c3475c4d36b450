/*
 * Holds one cover texture shared by Cover instances. initializeGL loads the texture and builds a
 * quad whose longer side is 1 and whose aspect ratio matches the image. It needs a current GL
 * context and must run before any Cover using this type is drawn. finalizeGL releases the texture.
 */
package no.melmeren.aldente.ivar.dontdoit.model;

import android.content.Context;

import java.io.IOException;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import no.melmeren.aldente.ivar.dontdoit.util.GLUtil;

public class CoverType {

    String textureFileName;
    String typeName;

    FloatBuffer vertexBuffer;

    int textureId = 0;
    /**
     * Single-slot array that loadTextures fills with the generated texture name; glDeleteTextures
     * reads it back later.
     */
    int textureIdArray[] = {0};
    GLUtil.TextureInfo textureInfo;

    public CoverType(String textureFileName, String typeName) {
        this.textureFileName = textureFileName;
        this.typeName = typeName;
    }

    public void initializeGL(Context context, GL10 gl) throws IOException {
        GLUtil.TextureInfo textureInfos[] = GLUtil.loadTextures(context, gl, textureIdArray, new String[]{textureFileName});
        textureId = textureIdArray[0];
        textureInfo = textureInfos[0];

        // A 512×256 image gives w=1 and h=0.5.
        float rawSize = Math.max(textureInfo.rawSize.x, textureInfo.rawSize.y);
        final float w = textureInfo.rawSize.x / rawSize;
        final float h = textureInfo.rawSize.y / rawSize;
        vertexBuffer = GLUtil.buildRectVertexBuffer(w, h);
    }

    public void finalizeGL(GL10 gl) {
        gl.glDeleteTextures(1, textureIdArray, 0);
        textureId = 0;
    }
}
