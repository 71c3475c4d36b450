package no.melmeren.aldente.ivar.dontdoit.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Static helpers to upload bitmaps as GL10 textures and to build the direct FloatBuffers used to
 * draw textured quads as 4-vertex triangle strips.
 */
public class GLUtil {
	/**
	 * Returned from loadTextures, basic sizes for given texture
	 * rawSize is the pixel size in the bitmap resource
	 * size is the actual, power of two pixel size buffered by openGl
	 * textureCoords is the FloatBuffer containing the texture coordinates
	 * for this texture, for given rawSize
	 * 
	 * Use these for scaling of textured quads on screen
	 * 
	 **/
	public static class TextureInfo{
		/**
		 * Pixel size of the decoded bitmap before any padding.
		 */
		public Point rawSize;
		/**
		 * Size of the uploaded texture; equals rawSize unless the bitmap was padded up to a power
		 * of two.
		 */
		public Point size;
		/**
		 * Eight floats, one (s,t) pair per strip corner, covering only the rawSize region inside
		 * the uploaded texture.
		 */
		public FloatBuffer textureCoords;
	}
	
	/**
	 * When false, bitmaps that are not power-of-two in both sides are padded before upload.
	 */
	public static boolean handlesNonPOT = false;
	
    /**
     * Load the textures, takes array of drawable ressources Ids
     * and buffers them into openGL. 
     * 
     * Returns array of infos about the produced textures
     **/
	public static TextureInfo[] loadTextures(Context context, GL10 gl, int[] textures, int... resourceIds){
		// Names are generated for the whole textures array, so it must hold at least as many
		// entries as there are resource ids; each id i is uploaded into textures[i].
		gl.glGenTextures(textures.length, textures, 0);
		TextureInfo[] sizes = new TextureInfo[resourceIds.length];
		
		for(int i=0; i<resourceIds.length; i++){
             Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceIds[i]);
             TextureInfo size = textureFromBitmap(gl, textures[i], bitmap);
             // The source bitmap is released once uploaded; the returned TextureInfo holds only
             // sizes and coordinates, never the bitmap.
             bitmap.recycle();
             sizes[i] = size;
		}
		
		return sizes;
	}
	
	/**
     * Load the textures, takes array of asset filenames
     * and buffers them into openGL. Returns array of infos about the produced textures
     **/
	public static TextureInfo[] loadTextures(Context context, GL10 gl, int[] textures, String... assetFileName)
			throws IOException{
		
		// Same rule as the resource overload: textures needs one slot per asset name. An asset
		// that cannot be opened throws IOException out of the loop, leaving later slots unloaded.
		gl.glGenTextures(textures.length, textures, 0);
		TextureInfo[] textureInfos = new TextureInfo[assetFileName.length];
		
		for(int i=0; i<assetFileName.length; i++){
			InputStream in = context.getAssets().open(assetFileName[i]);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			TextureInfo textureInfo = textureFromBitmap(gl, textures[i], bitmap);
			textureInfos[i] = textureInfo;
			bitmap.recycle();
		}
		
		return textureInfos;
	}
	
	/**
	 * Uploads one bitmap into the given texture name and reports the sizes and texture coordinates
	 * to draw it with. The caller keeps ownership of the passed bitmap; only a padded copy made
	 * here is recycled here.
	 */
	private static TextureInfo textureFromBitmap(GL10 gl, int texture, Bitmap bitmap){
		TextureInfo textureInfo = new TextureInfo();
		
		Point size = new Point(bitmap.getWidth(), bitmap.getHeight());
		
		//Bitmap to use when loading into openGl. If given texture is not a POT size
		//This is a new bitmap of POT size with the texture drawn onto it, the textures texture
		//coordinates will then be set to the correct rect in this new texture
		boolean bitmapIsMine = false;
		boolean sizeIsPOT = sizeIsPOT(size);
		
		// Padding path, e.g. a 300x200 bitmap goes into a 512x256 texture, giving coordinate
		// fractions 300/512 = 0.586 and 200/256 = 0.781.
		if(!sizeIsPOT && !handlesNonPOT){
			Point potSize = getPOTSize(size);
			textureInfo.size = potSize;
			textureInfo.rawSize = size;
			textureInfo.textureCoords = buildRectTextureBuffer((float)size.x / (float)potSize.x, (float)size.y/(float)potSize.y);
			
			// The image is centred in the padded bitmap (here offsets 106 and 28), which matches
			// the centred coordinates from buildRectTextureBuffer(width, height).
			int xoff = (potSize.x - size.x) / 2;
			int yoff = (potSize.y - size.y) / 2;
			Bitmap potBitmap = Bitmap.createBitmap(potSize.x, potSize.y, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(potBitmap);
			canvas.drawBitmap(bitmap, xoff, yoff, null);
			bitmap = potBitmap;
			bitmapIsMine = true;
		}else{
			textureInfo.rawSize = size;
			textureInfo.size = size;
			textureInfo.textureCoords = buildRectTextureBuffer();
		}
		
         // Create texture with nearest minification and linear magnification filter
         gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
         // Only level 0 is uploaded and no mipmaps are built, so the minification filter must be a
         // non-mipmap mode.
         gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                 GL10.GL_NEAREST);
         gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                 GL10.GL_LINEAR);
 
         GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
         int error = gl.glGetError();
         // A GL error on a non-POT upload clears handlesNonPOT and the same bitmap is passed
         // through this method again.
         if(error > 0 && !sizeIsPOT){
        	 Log.d("GLUtil", "Error loading texture. Assuming context does not handle non power of two images, retrying");
        	 handlesNonPOT = false;
        	 return textureFromBitmap(gl, texture, bitmap);
         }
         
         // Only the padded copy created above is recycled here; the caller's bitmap is left alone.
         if(bitmapIsMine){
        	 bitmap.recycle();
         }
         
         return textureInfo;
	}
	
	private static boolean sizeIsPOT(Point size){
		return isPOT(size.x) && isPOT(size.y);
	}
	
	private static boolean isPOT(int i){
		// Clears the lowest set bit; zero remains only for powers of two. Zero itself also passes
		// this test.
		return (i & (i-1)) == 0;
	}
	
	private static Point getPOTSize(Point size){
		Point potSize = new Point(getNextPOT(size.x), getNextPOT(size.y));
		return potSize;
	}
	
	/**
	 * Rounds up to the next power of two, e.g. 300: low bits are cleared until 256 remains, then
	 * shifted to 512. Exact powers are returned unchanged.
	 */
	private static int getNextPOT(int i){
		if(isPOT(i)){
			return i;
		}else{
			while((i & (i-1)) > 0){
				i = i & (i-1);
			}
			return i << 1;
		}
	}
	
	/**
     * Build a FloatBuffer between vertex points, array of floats, 8 elements, 2 points per corner
     * sequence of points is 00, 01, 10, 11 (2d mapped to 0-4)
     * creates a textureBuffer like so:
     *             
     * (0,1)                 (1,1)
     * 00  _________________  01
     *    |                 |
     *    |                 |
     *    1_________________2
     * (0,0)                 (1,0) 
     *               
     * @param rect
     * @return FloatBuffer
     **/ 
	public static FloatBuffer buildRectTextureBuffer(float[] rect){
		// Four bytes per float. The buffer is direct and in native order so GL can read it through
		// glTexCoordPointer; position is reset to 0 so reading starts at the first corner.
		ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(rect.length * 4);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = vertexByteBuffer.asFloatBuffer();
        floatBuffer.put(rect);
        floatBuffer.position(0);
        
        return floatBuffer;
	}
	
	/**
     * Build a FloatBuffer for textures, basic textureBuffer 
     * creates a textureBuffer like so:
     *             
     * (0,1)                 (1,1)
     * 00  _________________  01
     *    |                 |
     *    |                 |
     *    1_________________2
     * (0,0)                 (1,0) 
     *               
     * @return FloatBuffer
     **/ 
	public static FloatBuffer buildRectTextureBuffer(){
		// Corner order top-left, bottom-left, top-right, bottom-right in texture space, matching
		// the vertex order of buildRectVertexBuffer.
		float[] rect = {
         0.0f, 1.0f,
         0.0f, 0.0f,
         1.0f, 1.0f,
         1.0f, 0.0f };
		 return buildRectTextureBuffer(rect);
	}

	/**
     * Build a FloatBuffer with texture coords between vertex points, float array, 8 elements, 2 points per corner
     * sequence of points is 00, 01, 10, 11 (2d mapped to 0-4)
     * 
     * Texture coords are given between 0-1 in width and height.
     * Such that buildRectTextureBuffer(.5, .5) will create a texture buffer with
     * texture coords given as:
     *             
     * (.25, .75)_______________(.75, .75)
     * 00  ______________________ 01
     *    |                      |
     *    |                      |
     *    1______________________2
     * (.25, .25)_______________(.75, .25)
     *                
     * @param width, height - fraction of the full texture, between 0 and 1
     * @return FloatBuffer
     **/ 
	public static FloatBuffer buildRectTextureBuffer(float width, float height){
		// Centred sub-rectangle of the texture: with width 0.5 the s range is 0.25 to 0.75. Inputs
		// outside 0 to 1 produce coordinates outside the texture.
		float[] rect = {
			(1f - width)/2f, (1f + height)/2f,           //00
			(1f - width)/2f, (1f - height)/2f,           //01
			(1f + width)/2f, (1f + height)/2f,           //10
			(1f + width)/2f, (1f - height)/2f };         //11
		
		return buildRectTextureBuffer(rect);
	}
	
	/**
     * Build a FloatBuffer between vertex points, array of floats, 12 elements, 3 points per corner
     * sequence of points is 00, 01, 10, 11 (2d mapped to 0-4)
     * 
     * Used to define openGl quads in GL_TRIANGLE_STRIP, a simple textured 2d rect in NDC-coordinates.
     * NB: - remember to set glVertexPointer to pointerType 3 when using FloatBuffers gathered from buildRectVertexBuffer
     *                   
     *               1_________________3
     *              |                 |
     *              |                 |
     *              |                 |
     * (0,0,0)     0_________________2 
     *               
     * @return FloatBuffer
     **/ 
	public static FloatBuffer buildRectVertexBuffer(float[] rect){
		// Same layout rules as the texture buffer, but callers pass three floats per vertex.
		ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(rect.length * 4);
		vertexByteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer floatBuffer = vertexByteBuffer.asFloatBuffer();
		floatBuffer.put(rect);
		floatBuffer.position(0);
                
        return floatBuffer;
	}
	
	/**
     * Build a FloatBuffer for vertex filling the entire screen
     * creates a vertexBuffer like so:
     *                   
     *               1_________________3
     *              |                 |
     *              |                 |
     *              |                 |
     * (0,0,0)     0_________________2 
     *               
     * @return FloatBuffer
     **/ 
	public static FloatBuffer buildRectVertexBuffer(){
		// Full NDC square from -1 to 1 at z = 0.
		float[] rect = {	
         -1.0f, -1.0f, 0.0f,     // 0 bottom left
         -1.0f, 1.0f, 0.0f,      // 1 top left
         1.0f, -1.0f, 0.0f,      // 2 bottom right
         1.0f, 1.0f, 0.0f,       // 3 top right
		};
		 return buildRectVertexBuffer(rect);
	}
	
	/**
     * Build a FloatBuffer for sized vertex. Vertexs with size given as float
     * creates a vertexBuffer like so:
     *                   
     *             (-w,h)_________________(w,h)
     *              |                 |
     *              |                 |
     *              |                 |
     *           (-w,-h)______________ (w, -h) 
     *               
     * @return FloatBuffer
     **/ 
	public static FloatBuffer buildRectVertexBuffer(float width, float height){
		// width and height are half-extents: the quad spans 2*width by 2*height around the origin.
		float[] rect = {	
				width*-1.0f, height*-1.0f, 0.0f,     // 0 bottom left
				width*-1.0f, height, 0.0f,    // 1 top left
				width, height*-1.0f, 0.0f,    // 2 bottom right
				width, height, 0.0f,     // 3 top right
		};
		return buildRectVertexBuffer(rect);
	}
	
	/**
     * Draw a textured rect utilizing given GL10, textureId, vecx and vecy offset (NDC), angle, scale, rectVerts and textureCoords
     **/
	public static void drawTexturedRect(GL10 gl, int textureId, float vecx, float vecy, float angle, float scale, 
			FloatBuffer rectVerts, FloatBuffer textureCoords){
		//Bind this texture
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        //Set the matrix to identity, center in screen
        gl.glLoadIdentity();

        //Translate to the given x and y
        gl.glTranslatef(vecx, vecy, 0.0f);
        
        // Transforms apply to vertices in reverse order: rotate about the quad centre, then scale,
        // then translate, so rotation never shifts the position.
        gl.glScalef(scale, scale, 1.0f);

        //And rotate it
        gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);

        //Point to our buffers
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, rectVerts);
        // Vertex and texture-coordinate arrays must both be enabled by the caller; this method
        // does not enable client states.
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoords);

        //Draw the object, 4 vertices
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
