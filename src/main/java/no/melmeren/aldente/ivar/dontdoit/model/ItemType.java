/*
 * Describes one kind of falling item: whether catching it is allowed, its reward, its texture and
 * its scale. initializeGL loads the texture and builds a quad sized from the image's pixel size
 * and itemScale. It needs a current GL context and must run before Item.draw uses this type.
 * finalizeGL deletes the texture.
 */
package no.melmeren.aldente.ivar.dontdoit.model;

import android.content.Context;

import java.io.IOException;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import no.melmeren.aldente.ivar.dontdoit.util.GLUtil;

public class ItemType {

    String textureFileName;
    String typeName;
    float itemScale;
    boolean rotate;

    FloatBuffer vertexBuffer;

    int textureId = 0;
    int textureIdArray[] = {0};
    Game.LegalItemType legalType = null;
    GLUtil.TextureInfo textureInfo;

    boolean allowed;
    int reward;

    public ItemType(boolean allowed, int reward, String textureFileName, String typeName, float itemScale) {
        this.allowed = allowed;
        this.reward = reward;
        this.textureFileName = textureFileName;
        this.typeName = typeName;
        this.itemScale = itemScale;
        // tiss is not rotated
        this.rotate = !"tiss".equals(typeName);
    }

    public void initializeGL(Context context, GL10 gl) throws IOException {
        GLUtil.TextureInfo[] textureInfos = GLUtil.loadTextures(context, gl, textureIdArray, new String[]{textureFileName});
        textureId = textureIdArray[0];
        textureInfo = textureInfos[0];

        // Pixel size is divided by 384. A 384×192 image at itemScale 1 gives a 1×0.5 quad.
        final float w = textureInfo.rawSize.x * itemScale / 384f;
        final float h = textureInfo.rawSize.y * itemScale / 384f;
        vertexBuffer = GLUtil.buildRectVertexBuffer(w, h);
    }

    public void finalizeGL(GL10 gl) {
        // Deletes textureIdArray.length names, which is 1 here.
        gl.glDeleteTextures(textureIdArray.length, textureIdArray, 0);
        textureId = 0;
    }
}
