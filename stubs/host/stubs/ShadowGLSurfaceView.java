/*
 * Stand-in for the GPU: under Robolectric a GLSurfaceView has no surface and never calls its
 * Renderer. This shadow calls it on the main looper instead: onSurfaceCreated and onSurfaceChanged
 * once the view is laid out, then a frame for each requestRender and one every 16 ms of the clock
 * while the render mode is continuous. Its GL10 draws nothing: it hands out texture names and
 * answers glGetString and glGetError. Registered in src/test/resources/robolectric.properties.
 * See README.md.
 */
package stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

    private static final long FRAME_TIME = 16;

    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean surfaceCreated = false;
    private boolean paused = false;
    private int nextTextureName = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Unlike a real GL context, this one draws nothing: texture names just count up from 1, and
     * glGetError always reports no error.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
        new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "glGenTextures":
                    int[] names = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) {
                        names[(Integer) args[2] + i] = nextTextureName++;
                    }
                    return null;
                case "glGetString":
                    return (Integer) args[0] == GL10.GL_EXTENSIONS ? "GL_OES_texture_npot" : "stand-in";
                case "glGetError":
                    return GL10.GL_NO_ERROR;
                default:
                    return null;
            }
        });
    private final Runnable frame = this::drawFrame;
    private final Runnable continuousFrame = new Runnable() {
        @Override
        public void run() {
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY && !paused) {
                drawFrame();
                handler.postDelayed(this, FRAME_TIME);
            }
        }
    };

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom,
                                        int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            final int width = right - left;
            final int height = bottom - top;
            if (width > 0 && (width != oldRight - oldLeft || height != oldBottom - oldTop)) {
                // A real GLSurfaceView calls its renderer on its own GL thread. This stub makes
                // every renderer call on the main looper.
                handler.post(() -> {
                    if (!surfaceCreated) {
                        surfaceCreated = true;
                        // This stub calls onSurfaceCreated once per view. A real GLSurfaceView
                        // calls it again whenever its EGL context is recreated, as after a pause.
                        this.renderer.onSurfaceCreated(gl, null);
                    }
                    this.renderer.onSurfaceChanged(gl, width, height);
                    drawFrame();
                });
            }
        });
        setRenderMode(renderMode);
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        handler.removeCallbacks(continuousFrame);
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            handler.postDelayed(continuousFrame, FRAME_TIME);
        }
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        handler.post(frame);
    }

    @Implementation
    protected void onPause() {
        paused = true;
        handler.removeCallbacks(continuousFrame);
    }

    @Implementation
    protected void onResume() {
        paused = false;
        setRenderMode(renderMode);
        requestRender();
    }

    private void drawFrame() {
        if (surfaceCreated && !paused) {
            renderer.onDrawFrame(gl);
        }
    }
}
