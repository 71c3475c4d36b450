/*
 * Draws a help-screen background behind the layout's children: a gradient bitmap tiled down the
 * view with every second tile flipped, plus a splash image near the top that overlaps the
 * gradient. init loads both bitmaps at construction, onAttachedToWindow sizes them from the
 * display and the app's item scale, and onDraw uses those sizes, so drawing depends on the view
 * having been attached first. Outside the layout editor the context must be an Activity whose
 * application is DontDOItApp.
 */
package no.melmeren.aldente.ivar.dontdoit.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

import no.melmeren.aldente.ivar.dontdoit.DontDOItApp;
import no.melmeren.aldente.ivar.dontdoit.R;

public class HelpLinearLayout extends LinearLayout {

    private Bitmap backgroundBitmap;
    private Bitmap splashBitmap;
    private Rect backgroundBitmapSrc;
    private Rect splashBitmapSrc;
    /**
     * Size in pixels of each gradient tile, set in onAttachedToWindow; the height always equals
     * the display height.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    private int windowWidth;
    private int windowHeight;
    /**
     * Reused for every tile of every draw; onDraw rewrites all four edges before each use.
     */
    private Rect backgroundBitmapDest = new Rect();
    private Rect splashBitmapDest;

    private Paint backgroundBitmapPaint = new Paint();

    /**
     * Filled from the canvas in each onDraw and then has its top edge raised.
     */
    private Rect clipBounds = new Rect();


    public HelpLinearLayout(Context context) {
        super(context);
        init();
    }

    public HelpLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public HelpLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        // A ViewGroup skips onDraw by default; clearing this flag lets the custom background be
        // drawn.
        setWillNotDraw(false);

        // Editor previews skip loading, because the cast below needs the DontDOItApp application;
        // onAttachedToWindow and onDraw check the same flag, so the size fields stay unset there.
        if (!isInEditMode()) {

            DontDOItApp app = (DontDOItApp) getContext().getApplicationContext();
            String texturePath = app.getTexturePath();

            try {
                this.backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ido_gradient_background);
                this.backgroundBitmapSrc = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
                // The splash comes from the assets folder under the app's texture path, so it
                // varies with the texture set; a missing file raises IOException, which is
                // rethrown unchecked so the view cannot be built.
                InputStream in = getContext().getAssets().open(texturePath + "/ido_cover_tiss.png");
                this.splashBitmap = BitmapFactory.decodeStream(in);
                in.close();
                this.splashBitmapSrc = new Rect(0, 0, splashBitmap.getWidth(), splashBitmap.getHeight());
            } catch (IOException ioe) {
                throw new RuntimeException("Failed to load help bitmaps", ioe);
            }

        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            float scale = displayMetrics.density;

            // Display.getSize exists only from this API level on; older versions use the separate
            // width and height getters.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                this.windowWidth = display.getWidth(); // deprecated
                this.windowHeight = display.getHeight(); // deprecated
            } else {
                Point size = new Point();
                display.getSize(size);
                this.windowWidth = size.x;
                this.windowHeight = size.y;
            }

            this.bitmapHeight = this.windowHeight;
            float backgroundBitmapHeight = this.backgroundBitmap.getHeight();
            // Item scale times the tile's source height is truncated to int first, then scaled by
            // the window's aspect ratio with integer division. E.g. scale 0.5, source height 1000,
            // window 720x1280: 500 * 720 / 1280 = 281 pixels wide.
            this.bitmapWidth = (int) (((DontDOItApp) ((Activity) getContext()).getApplication()).getItemScale() * backgroundBitmapHeight) * windowWidth / this.windowHeight;

            // The splash is 10% wider than the window and centred, so its left edge is negative:
            // for a 720 window it is 792 wide from -36. Its top sits 50 dp down, and its height
            // keeps the image's aspect ratio.
            int splashBitmapDestWidth = (int) (this.windowWidth * 1.1f);
            int splashBitmapDestTop = (int) (50 * scale);
            int splashBitmapDestLeft = (windowWidth - splashBitmapDestWidth) / 2;

            this.splashBitmapDest = new Rect(splashBitmapDestLeft, splashBitmapDestTop, splashBitmapDestLeft + splashBitmapDestWidth, splashBitmapDestTop + (splashBitmapDestWidth * splashBitmap.getHeight() / splashBitmap.getWidth()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            int saveCount = canvas.save();

            canvas.getClipBounds(this.clipBounds);
            // Raises the clip's top to 30% of the way down the splash, so no gradient shows above
            // that line; the splash, drawn after the clip is dropped, covers the area above it.
            this.clipBounds.top = Math.max(this.splashBitmapDest.top + (int) (this.splashBitmapDest.height() * 0.3f), this.clipBounds.top);
            canvas.clipRect(this.clipBounds);


            // Tiles are centred on the window width, not the view width.
            this.backgroundBitmapDest.left = (this.windowWidth - this.bitmapWidth) / 2;
            this.backgroundBitmapDest.right = this.backgroundBitmapDest.left + this.bitmapWidth;

            int top = 0;
            // Tiles stack from y 0 until they pass the clip bottom; any part above the raised clip
            // top is cut off.
            while (top < this.clipBounds.bottom) {
                this.backgroundBitmapDest.top = top;
                this.backgroundBitmapDest.bottom = top + this.bitmapHeight;

                canvas.drawBitmap(this.backgroundBitmap, this.backgroundBitmapSrc, this.backgroundBitmapDest, this.backgroundBitmapPaint);
                top += this.bitmapHeight;

                // Every second tile is mirrored: under scale(1, -1) the rect from -(top + h) to
                // -top lands on top..top + h upside down, so neighbouring tiles meet at matching
                // edges. E.g. h 1280, clip bottom 3000: normal 0-1280, mirrored 1280-2560, normal
                // 2560-3840.
                if (top < this.clipBounds.bottom) {
                    canvas.save();
                    canvas.scale(1, -1);
                    this.backgroundBitmapDest.top = -(top + this.bitmapHeight);
                    this.backgroundBitmapDest.bottom = -top;
                    canvas.drawBitmap(this.backgroundBitmap, this.backgroundBitmapSrc, this.backgroundBitmapDest, this.backgroundBitmapPaint);
                    canvas.restore();
                    top += this.bitmapHeight;
                }
            }

            // Dropping the clip before drawing the splash keeps the splash from being cut at the
            // raised top.
            canvas.restoreToCount(saveCount);

            canvas.drawBitmap(this.splashBitmap, this.splashBitmapSrc, this.splashBitmapDest, this.backgroundBitmapPaint);
        }

    }

}
