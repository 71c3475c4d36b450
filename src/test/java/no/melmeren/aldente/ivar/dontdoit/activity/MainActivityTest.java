/*
 * Checks MainActivity as the launcher entry. The package's launch intent must resolve to it, and
 * its front page must show the play, highscore and help buttons with text while the help view
 * stays hidden. Play must start PlayActivity, and help must slide in and then hide when the
 * activity pauses.
 */
package no.melmeren.aldente.ivar.dontdoit.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import no.melmeren.aldente.ivar.dontdoit.R;
import no.melmeren.aldente.ivar.dontdoit.model.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Asserts the launcher target before building, so a manifest change fails here. setup runs the
     * activity through create, start and resume.
     */
    private ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void start() {
        MainActivity main = launch().get();
        for (int id : new int[]{R.id.front_page_play_button, R.id.front_page_highscore_button, R.id.front_page_help_button}) {
            Button button = main.findViewById(id);
            assertTrue(button.isShown());
            // The text is trimmed, so a label made only of spaces also fails.
            assertFalse(button.getText().toString().trim().isEmpty());
        }
        assertFalse(main.findViewById(R.id.help_view).isShown());
    }

    @Test
    public void playButtonOpensTheGame() {
        MainActivity main = launch().get();
        main.findViewById(R.id.front_page_play_button).performClick();
        assertEquals(PlayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpSlidesInAndLeavingHidesIt() {
        ActivityController<MainActivity> controller = launch();
        View help = controller.get().findViewById(R.id.help_view);
        controller.get().findViewById(R.id.front_page_help_button).performClick();
        // Player.advance(500) lets the slide-in run. A height above zero shows the view was laid
        // out, not only made visible.
        Player.advance(500);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertTrue(help.getHeight() > 0);
        // Pausing alone, with no back press, must hide the help view.
        controller.pause();
        assertEquals(View.GONE, help.getVisibility());
    }
}
