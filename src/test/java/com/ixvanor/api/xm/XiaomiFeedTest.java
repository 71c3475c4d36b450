/*
 * Checks XiaomiFeed under Robolectric: show puts an ad view into a FrameLayout once initialisation
 * has set WasTools.XM_INITED, and the ad's exposure, click and dismissal reach the controller
 * object passed in, as does a load failure through onError. A plain Object controller, which has
 * none of these methods, must not make show or recyle fail.
 */
package com.ixvanor.api.xm;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.ixvanor.api.WasTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.melmeren.aldente.ivar.dontdoit.model.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class XiaomiFeedTest {

    /**
     * Keeps each callback as one word in events, in call order, so tests compare the whole
     * sequence; onError keeps no message.
     */
    public static class Controller {
        final List<String> events = new ArrayList<String>();

        public void onError(String message) {
            events.add("error");
        }

        public void onExposure() {
            events.add("exposure");
        }

        public void onAdDismissed() {
            events.add("dismissed");
        }

        public void onClick() {
            events.add("click");
        }
    }

    private Activity activity;
    private FrameLayout container;
    private final Controller controller = new Controller();

    @Before
    public void setUp() {
        // The flag is static and can outlive a test instance, so it is reset to make each test
        // begin uninitialised.
        WasTools.XM_INITED = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
    }

    /**
     * Builds a feed on the main looper's handler and shows it. Player.advance(3000) then gives
     * initialisation and loading time to finish before the caller asserts.
     */
    private XiaomiFeed show(Object controller, String codeId) {
        XiaomiFeed feed = new XiaomiFeed(activity, new Handler(Looper.getMainLooper()), controller);
        feed.show("app", codeId, container);
        Player.advance(3000);
        return feed;
    }

    @Test
    public void showsTheAdAfterInitAndReportsItsEvents() {
        XiaomiFeed feed = show(controller, "feed");
        assertTrue(WasTools.XM_INITED);
        assertEquals(1, container.getChildCount());
        // Clicking the shown view must give the click event; recyle then removes the view and
        // reports the dismissal.
        container.getChildAt(0).performClick();
        feed.recyle();
        assertEquals(0, container.getChildCount());
        assertEquals(Arrays.asList("exposure", "click", "dismissed"), controller.events);

        // once initialised, the next ad shows at once
        new XiaomiFeed(activity, new Handler(Looper.getMainLooper()), controller).show("app", "feed", container);
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void failureReachesOnError() {
        // The code id passed here makes the load fail, so onError is the only event and no view
        // stays in the container.
        show(controller, "");
        assertEquals(Arrays.asList("error"), controller.events);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void controllerWithoutTheMethodsOnlyLogs() {
        // The first call shows and recycles an ad, and the second fails to load. Neither call
        // throws without controller methods, and the container ends empty.
        show(new Object(), "feed").recyle();
        show(new Object(), "");
        assertEquals(0, container.getChildCount());
    }
}
