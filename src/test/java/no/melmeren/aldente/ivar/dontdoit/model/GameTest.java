package no.melmeren.aldente.ivar.dontdoit.model;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import no.melmeren.aldente.ivar.dontdoit.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameTest {


    private static int stat(Player player, String name) {
        return Player.<Integer>field(player.game(), name);
    }


    /** Allowed things in the bowl give 5, forbidden ones thrown out alone 10. */
    private static void assertSingleScores(Player player) {
        assertEquals(5 * stat(player, "allowedIn") + 10 * stat(player, "unallowedOut"), stat(player, "score"));
        assertEquals(Integer.toString(stat(player, "score")),
            ((TextView) player.activity.findViewById(R.id.score_text)).getText().toString());
    }

    @Test
    public void play() {
        Player player = Player.start();
        player.play();
        Item forbidden = player.waitForItem(true);
        float y = forbidden.cy;
        Player.advance(200);
        assertTrue("it does not fall", forbidden.cy < y);

        int out = stat(player, "unallowedOut");
        player.flingOut(-1, forbidden);
        player.waitUntilGone(forbidden);
        assertEquals(out + 1, stat(player, "unallowedOut"));
        assertSingleScores(player);
        assertTrue(player.played(R.raw.poeng_1, R.raw.poeng_2, R.raw.poeng_3, R.raw.poeng_4, R.raw.poeng_5,
            R.raw.poeng_6, R.raw.poeng_7, R.raw.poeng_8, R.raw.poeng_9));

        Item allowed = player.waitForItem(false);
        int in = stat(player, "allowedIn");
        player.waitUntilGone(allowed);
        assertEquals(in + 1, stat(player, "allowedIn"));
        assertSingleScores(player);
        assertTrue(player.played(R.raw.toalett_1, R.raw.toalett_2, R.raw.toalett_3, R.raw.toalett_4,
            R.raw.toalett_5, R.raw.toalett_6, R.raw.toalett_7));

        player.endGame();
        assertTrue(player.game().isEnded());
    }

    @Test
    public void twoThrownOutTogetherScoreWithBonus() {
        Player player = Player.start();
        player.play();
        Item[] pair = player.waitForForbiddenPair();
        int before = stat(player, "score");
        int out = stat(player, "unallowedOut");
        int in = stat(player, "allowedIn");
        player.flingOut(-1, pair);
        player.waitUntilGone(pair[1]);
        // others thrown out or fallen in meanwhile score on their own
        int alone = stat(player, "unallowedOut") - out - 2;
        assertEquals(before + 10 + 10 + 5 + 10 * alone + 5 * (stat(player, "allowedIn") - in), stat(player, "score"));
        assertTrue(player.played(R.raw.poeng_x2));
    }

    @Test
    public void allowedThrownOutScoresNothing() {
        Player player = Player.start();
        player.play();
        Item allowed = player.waitForItem(false);
        player.flingOut(1, allowed);
        Player.advance(16);
        assertEquals(1, stat(player, "allowedOut"));
        assertFalse(Player.<List<Cover>>field(player.game(), "covers").isEmpty());
        assertTrue(player.played(R.raw.hit_screen_papir, R.raw.hit_screen_tiss, R.raw.hit_screen_turds));
        player.waitUntilGone(allowed);
        assertSingleScores(player);
    }
}
