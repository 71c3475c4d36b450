package no.melmeren.aldente.ivar.dontdoit.model;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.melmeren.aldente.ivar.dontdoit.R;
import no.melmeren.aldente.ivar.dontdoit.activity.MainActivity;
import no.melmeren.aldente.ivar.dontdoit.activity.PlayActivity;
import no.melmeren.aldente.ivar.dontdoit.view.PlaySurfaceView;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the program from its launcher activity, runs the clock, and plays the game
 * through touches on play_view.
 */
public class Player {

    public final PlayActivity activity;
    public final PlaySurfaceView view;

    private Player(ActivityController<PlayActivity> controller) {
        this.activity = controller.get();
        this.view = activity.findViewById(R.id.play_view);
    }

    /** MainActivity, then its play button, then the PlayActivity it starts, up to its overlays. */
    public static Player start() {
        // background work runs at once, so a test sees its result
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The launcher intent starts MainActivity as a home screen would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        main.findViewById(R.id.front_page_play_button).performClick();
        // Robolectric does not start the next activity itself. It only records the intent, which
        // PlayActivity is then built from.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("the play button starts nothing", intent);
        Player player = new Player(Robolectric.buildActivity(PlayActivity.class, intent).setup());
        // the same things fall in every run
        Player.<java.util.Random>field(player.game(), "random").setSeed(1);
        advance(100);
        return player;
    }

    /** Runs the main looper and its clock; the renderer draws its frames on the way. */
    public static void advance(long ms) {
        // Moves the looper clock on by ms and runs every task that falls due meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public void click(int id) {
        View button = activity.findViewById(id);
        assertNotNull(button);
        button.performClick();
        // The click's posted work gets a second of clock.
        advance(1000);
    }

    public boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Front page play, then the tutorial the first time. */
    public void play() {
        click(R.id.front_page_play_button);
        if (shown(R.id.tutorial_view)) {
            click(R.id.tutorial_1);
        }
    }

    /** Whether any of the sounds has played. */
    public boolean played(int... sounds) {
        // Reads the activity's private SoundPool, whose shadow records each resource played.
        SoundPool soundPool = field(activity, "soundPool");
        for (int sound : sounds) {
            if (shadowOf(soundPool).wasResourcePlayed(sound)) {
                return true;
            }
        }
        return false;
    }

    public Game game() {
        return view.getGame();
    }

    public static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class. A field declared in a
            // superclass is not found and gives AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            @SuppressWarnings("unchecked") T value = (T) field.get(owner);
            return value;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public List<Item> items() {
        // The copy is taken while holding the Game's monitor, and callers then loop over that
        // copy.
        synchronized (game()) {
            return new ArrayList<Item>(Player.<List<Item>>field(game(), "items"));
        }
    }

    public static boolean forbidden(Item item) {
        return !item.itemType.allowed;
    }

    /**
     * Runs the clock until a new item of the kind is well inside the view. Waiting for an allowed
     * one, it flings the forbidden ones out before they reach the bowl.
     */
    public Item waitForItem(boolean forbidden) {
        // 3000 frames of 16 ms give about 48 s of clock before the test fails.
        for (int frame = 0; frame < 3000; frame++) {
            for (Item item : items()) {
                // Items held by a finger are skipped, and cy below 0.8 keeps clear of the top
                // edge, which is at 1.
                if (forbidden(item) == forbidden && !item.dragged && item.cy < 0.8f) {
                    return item;
                } else if (forbidden(item) && !forbidden && item.cy < 0) {
                    // Forbidden items past the middle are flung right so that none reaches the
                    // bowl.
                    flingOut(1, item);
                }
            }
            advance(16);
        }
        fail("no such item came");
        // Never reached, since fail throws.
        return null;
    }

    public int x(float glX) {
        float aspect = (float) view.getWidth() / view.getHeight();
        // Game x runs from -aspect to aspect across the width. With 480x800, aspect is 0.6: glX 0
        // gives 240 and glX -0.6 gives 0.
        return Math.round((glX + aspect) * view.getWidth() / (2 * aspect));
    }

    public int y(float glY) {
        // Game y 1 is the top row and -1 the bottom. With height 800, glY 0.5 gives 200.
        return Math.round((1 - glY) * view.getHeight() / 2);
    }

    /** Puts a finger down on each item; returns where they are. */
    public float[][] hold(long down, Item... items) {
        float[][] at = new float[items.length][];
        for (int i = 0; i < items.length; i++) {
            at[i] = new float[]{x(items[i].cx), y(items[i].cy)};
            // The first finger is ACTION_DOWN and the later ones are POINTER_DOWN with their index
            // in the action bits. Each event carries every finger down so far.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                : MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            touch(down, down, action, at, i + 1, 0);
        }
        return at;
    }

    /** Puts a finger down on each item, drags them all out past the side of dirX, and lets go. */
    public void flingOut(float dirX, Item... items) {
        long down = SystemClock.uptimeMillis();
        int n = items.length;
        float[][] from = hold(down, items);
        // 1.5 widths take the fingers past the view's edge from any start.
        float shift = dirX * view.getWidth() * 1.5f;
        touch(down, down + 10, MotionEvent.ACTION_MOVE, from, n, shift / 3);
        touch(down, down + 20, MotionEvent.ACTION_MOVE, from, n, shift * 2 / 3);
        // Fingers lift from the last to the first, so that the final ACTION_UP carries pointer 0
        // alone.
        for (int i = n - 1; i >= 0; i--) {
            int action = i == 0 ? MotionEvent.ACTION_UP
                : MotionEvent.ACTION_POINTER_UP | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            touch(down, down + 40, action, from, i + 1, shift);
        }
    }

    /** One touch event with the first pointers at their spots, each moved dx to the side. */
    public void touch(long down, long time, int action, float[][] at, int pointers, float dx) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, which matches the index bits set in the actions.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0] + dx;
            coords[i].y = at[i][1];
        }
        MotionEvent event = MotionEvent.obtain(down, time, action, pointers, properties, coords,
            0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the clock until two forbidden things are in view at once. */
    public Item[] waitForForbiddenPair() {
        for (int frame = 0; frame < 3000; frame++) {
            List<Item> inView = new ArrayList<Item>();
            for (Item item : items()) {
                if (forbidden(item) && item.cy < 0.8f) {
                    inView.add(item);
                }
            }
            // Exactly two are needed; with three or more in view it keeps waiting.
            if (inView.size() == 2) {
                return inView.toArray(new Item[2]);
            } else if (inView.size() == 1 && inView.get(0).cy < -0.9f) {
                // about to land, with no second one in view yet
                flingOut(1, inView.get(0));
            }
            advance(16);
        }
        throw new AssertionError("no two forbidden things at once");
    }

    /** Lets everything fall until a forbidden thing lands in the bowl, then waits for the menu. */
    public void endGame() {
        // Up to 5000 frames, or 80 s of clock, and the wait stops once the game has ended.
        for (int frame = 0; frame < 5000 && !game().isEnded(); frame++) {
            advance(16);
        }
        // 2.5 s more for the menu.
        advance(2500);
    }

    /** Runs the clock until the item has left the game, flinging other forbidden ones out. */
    public void waitUntilGone(Item item) {
        // Up to 500 frames, or 8 s. No failure follows if the item is still there after that.
        for (int frame = 0; frame < 500 && items().contains(item); frame++) {
            for (Item other : items()) {
                if (other != item && forbidden(other) && other.cy < 0) {
                    flingOut(1, other);
                }
            }
            advance(16);
        }
        // The extra 400 ms cover the 304 ms delay before an item that left is scored.
        advance(400);
    }
}
