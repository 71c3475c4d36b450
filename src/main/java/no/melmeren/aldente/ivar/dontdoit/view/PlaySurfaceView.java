/*
 * Renders a Game with OpenGL ES 1.x and feeds it touch input in GL coordinates. The Renderer, on
 * the GL thread, has the game load its textures and draw frames, sets an orthographic projection
 * whose height always spans -1..1, and posts progress callbacks (texture loading, first frame,
 * screenshot) to the hosting PlayActivity on the UI thread. onTouchEvent, on the UI thread,
 * converts pixel positions with factors computed in onSurfaceChanged and tracks which pointers the
 * game accepted. setGame must be called before the surface is created, since the renderer and
 * touch handling call the game without a null check.
 */
package no.melmeren.aldente.ivar.dontdoit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import no.melmeren.aldente.ivar.dontdoit.activity.PlayActivity;
import no.melmeren.aldente.ivar.dontdoit.model.Game;
import no.melmeren.aldente.ivar.dontdoit.model.Item;
import no.melmeren.aldente.ivar.dontdoit.util.GLUtil;

public class PlaySurfaceView extends GLSurfaceView {

    private List<Item> items = new ArrayList<Item>();
    private Renderer renderer;
    private float glAspect;
    private float glLeft;
    private float glRight;
    private float glTop = 1f;
    private float glBottom = -1;
    /**
     * Always 2, since the vertical extent is fixed at -1..1; the horizontal extent instead follows
     * the aspect ratio.
     */
    private float glHeight = glTop - glBottom;
    /**
     * GL units per pixel, set in onSurfaceChanged; the height factor is negative because pixel y
     * grows downward while GL y grows upward.
     */
    private float glHeightFactor;
    private float glWidth;
    private float glWidthFactor;
    private Game game;
    /**
     * False until onSurfaceChanged has set the conversion factors; touches before that are
     * refused.
     */
    private boolean glViewportInitialized = false;
    private boolean screenshotRequested = false;
    /**
     * Maps each pointer id the game accepted on touch down to that pointer's current index in the
     * MotionEvent.
     */
    private Map<Integer, Integer> pointerIdMap = new HashMap<Integer, Integer>();
    private VelocityTracker velocityTracker = VelocityTracker.obtain();

    public PlaySurfaceView(Context context) {
        super(context);
        init();
    }

    public PlaySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Requests an 8-bit RGBA surface with no depth or stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);

        this.renderer = new Renderer();
        setRenderer(this.renderer);
        // Frames are drawn only when requestRender is called or the surface changes, not
        // continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Asks to keep the GL context, and with it the loaded textures, across pause where the
        // device allows it.
        setPreserveEGLContextOnPause(true);
    }

    /**
     * Must run on the GL thread with the context current, as it does from onDrawFrame; reads the
     * whole view from the framebuffer into a new bitmap.
     */
    public Bitmap getBitmap(GL10 gl) {
        int width = getWidth();
        int height = getHeight();
        int[] glData = new int[width * height];
        IntBuffer glDataBuffer = IntBuffer.wrap(glData);
        glDataBuffer.position(0);

        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, glDataBuffer);

        Bitmap glbitmap = Bitmap.createBitmap(glData, width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Swaps the red and blue channels of the GL pixel data
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
                new ColorMatrix(new float[]
                                {
                                        0, 0, 1, 0, 0,
                                        0, 1, 0, 0, 0,
                                        1, 0, 0, 0, 0,
                                        0, 0, 0, 1, 0
                                }
                ));
        paint.setColorFilter(colorFilter);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // GL returns rows bottom-up, so flipping the canvas and drawing at -height puts them in
        // Android's top-down order.
        canvas.scale(1, -1);
        canvas.drawBitmap(glbitmap, 0, -height, paint);

        // The intermediate bitmap is freed at once; only the flipped, colour-corrected copy is
        // returned.
        glbitmap.recycle();

        return bitmap;
    }


    /**
     * Calculates the GL coordinates based on point's coordinates.
     *
     * @param x X pixel coordinate with origin in the top left corner
     * @param y Y pixel coordinate with origin in the top left corner
     * @return PointF containing GL coordinates
     */
    private PointF translateCoordToGlViewport(float x, float y) {
        // Example: on a 1080x1920 surface glLeft is -0.5625, the width factor 1.125/1080 and the
        // height factor -2/1920, so pixel (540, 960) maps to (0, 0) and pixel (0, 0) to (-0.5625,
        // 1).
        return new PointF(this.glLeft + (this.glWidthFactor * x), this.glTop + (this.glHeightFactor * y));
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!glViewportInitialized) return false;

        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        // Pointer indices shift as other fingers go down or up, so every tracked id is re-resolved
        // on each event; an id missing from the event gets -1.
        for (int id : pointerIdMap.keySet()) {
            int index = event.findPointerIndex(id);
            pointerIdMap.put(id, index);
        }
        int maskedAction = event.getActionMasked();
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);

        velocityTracker.addMovement(event);

        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (pointerIndex >= 0) {
                    // Only pointers the game claims are tracked; later moves and ups of other
                    // pointers are ignored.
                    if (game.handleTouchDown(pointerId, translateCoordToGlViewport(x, y))) {
                        pointerIdMap.put(pointerId, pointerIndex);
                    }

                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (pointerIdMap.containsKey(pointerId)) {
                    // Units of 1 give pixels per millisecond; the factors turn that into GL units
                    // per millisecond with y in GL's upward direction.
                    velocityTracker.computeCurrentVelocity(1);
                    PointF velocity = new PointF(this.glWidthFactor * velocityTracker.getXVelocity(pointerId), this.glHeightFactor * velocityTracker.getYVelocity(pointerId));
                    game.handleTouchUp(pointerId, translateCoordToGlViewport(x, y), velocity);
                    pointerIdMap.remove(pointerId);
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                cancelTouches();
                break;
            case MotionEvent.ACTION_MOVE:

                // A move event carries every pointer, so each tracked one is reported with its
                // refreshed index; an index of -1 makes getX throw IllegalArgumentException, which
                // is logged and that pointer skipped.
                for (int id : pointerIdMap.keySet()) {
                    int index = pointerIdMap.get(id);
                    try {
                        game.handleTouchMove(id, translateCoordToGlViewport(event.getX(index), event.getY(index)));
                    } catch (IllegalArgumentException e) {
                        Log.d("PlaySurfaceView", "Illegal argument while getting coordinates for pointer index " + index);
                    }
                }
                break;
        }

        // Once the viewport is ready every event is consumed, so the view keeps receiving the rest
        // of each gesture.
        return true;
    }

    /**
     * Tells the game each tracked pointer is cancelled and empties the map, on ACTION_CANCEL or
     * when called from outside. If the map changes other than through the iterator mid-loop, the
     * ConcurrentModificationException is logged and the remaining pointers stay tracked.
     */
    public void cancelTouches() {
        try {
            Iterator<Integer> it = pointerIdMap.keySet().iterator();
            while (it.hasNext()) {
                int pointerId = it.next();
                game.handleTouchCancel(pointerId);
                it.remove();
            }
        } catch (ConcurrentModificationException e) {
            Log.e("PlaySurfaceView", "cancelTouches concurrent modification", e);
        }
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public Game getGame() {
        return game;
    }

    public void requestScreenshot() {
        // Consumed in the next onDrawFrame; in when-dirty mode a render is requested so that frame
        // happens, while continuous mode reaches it anyway.
        this.screenshotRequested = true;

        if (getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
            requestRender();
        }

    }

    private class Renderer implements GLSurfaceView.Renderer {

        /**
         * Counts frames since this renderer was created and is never reset, so only the very first
         * frame is left blank.
         */
        int frameCounter = 0;

        public void onSurfaceCreated(final GL10 gl, EGLConfig config) {

            String extensions = gl.glGetString(GL10.GL_EXTENSIONS);

            // Records in a static flag on GLUtil whether the driver offers non-power-of-two
            // textures.
            GLUtil.handlesNonPOT = extensions.indexOf("GL_OES_texture_npot") >= 0;
            Log.d("PlaySurfaceView", "GLUtil.handlesNonPOT = " + GLUtil.handlesNonPOT);

            gl.glEnable(GL10.GL_BLEND);
            // Source colours are added unscaled, which suits premultiplied-alpha textures.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

            // The view must be hosted by a PlayActivity. The two posts bracket game.initializeGL:
            // the first is queued before loading starts, the second only after it returns, and
            // both run later on the UI thread in that order.
            PlayActivity playActivity = (PlayActivity) getContext();

            post(new Runnable() {
                @Override
                public void run() {
                    playActivity.startedTextureLoading();
                }
            });

            game.initializeGL(getContext(), gl);

            post(new Runnable() {
                @Override
                public void run() {
                    playActivity.texturesLoaded();
                }
            });


            gl.glEnable(GL10.GL_TEXTURE_2D);			 //Enable Texture Mapping

            gl.glShadeModel(GL10.GL_SMOOTH); //Enable Smooth Shading
            gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f); //Black Background

            //Fastest Perspective Calculations
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        }

        public void onDrawFrame(GL10 gl) {
            // The first frame only clears to black; the game draws from the second frame on.
            if (frameCounter == 0) {
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            } else {
                game.drawFrame(gl);
            }

            // Captured after this frame is drawn and before GLSurfaceView swaps buffers, so the
            // bitmap holds this frame; it is handed to the activity on the UI thread.
            if (screenshotRequested) {
                screenshotRequested = false;
                final PlayActivity playActivity = (PlayActivity) getContext();
                final Bitmap bitmap = getBitmap(gl);
                post(new Runnable() {
                    @Override
                    public void run() {
                        playActivity.screenshot(bitmap);
                    }
                });
            }

            frameCounter++;

            // firstFrameRendered is posted exactly once, when the counter first reaches 1.
            if (frameCounter == 1) {
                final PlayActivity playActivity = (PlayActivity) getContext();

                post(new Runnable() {
                    @Override
                    public void run() {
                        playActivity.firstFrameRendered();
                    }
                });

            } else if ((frameCounter & 255) == 0) {
                Log.d("PlaySurfaceView", frameCounter + " frames rendered...");
            }
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
             /*
                * Set the OpenGL viewport, which is the area of the surface we
                * will render to. By setting this to the whole surface we will
                * render to all of the surface.
                */
            if (height == 0) { //Prevent A Divide By Zero By
                height = 1; //Making Height Equal One
            }

            gl.glViewport(0, 0, width, height); //Reset The Current Viewport

            gl.glMatrixMode(GL10.GL_PROJECTION); //Select The Projection Matrix
            gl.glLoadIdentity(); //Reset The Projection Matrix

            // Example: 1080x1920 gives aspect 0.5625, so x runs from -0.5625 to 0.5625 while y
            // runs from 1 at the top to -1 at the bottom.
            glAspect = (float) width / (float) height;
            glLeft = -1f * glAspect;
            glRight = 1f * glAspect;
            glWidth = glRight - glLeft;
            glWidthFactor = glWidth / width;
            glHeightFactor = -glHeight / height;
            // These fields are written here on the GL thread and read by onTouchEvent on the UI
            // thread; from now on touches are accepted.
            glViewportInitialized = true;

            // The rect's top (1) is greater than its bottom (-1), following GL's upward y.
            game.setViewRect(new RectF(glLeft, glTop, glRight, glBottom));

            // The near and far planes at -100 and 100 keep any z in that range visible.
            gl.glOrthof(-1f * glAspect, 1f * glAspect, -1f, 1f, -100f, 100f);

            gl.glMatrixMode(GL10.GL_MODELVIEW); //Select The Model View Matrix
            gl.glLoadIdentity(); //Reset The Model View Matrix

            // Both arrays stay enabled for all later drawing, so every draw call reads from the
            // vertex and texture coordinate pointers currently set.
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

            gl.glFrontFace(GL10.GL_CCW); // Front faces are counter-clockwise
        }

    }
}
