/*
 * Robolectric tests that play the game through Player's touches and clock and then check its
 * private counters, its on-screen score and the sounds it played. stat reads Game fields by
 * reflection, and assertSingleScores holds the score to 5 per allowed item in the bowl plus 10 per
 * forbidden item thrown out alone. Each test first calls Player.start and then play, so that items
 * are falling before any touch.
 */
package no.melmeren.aldente.ivar.dontdoit.model;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;

import no.melmeren.aldente.ivar.dontdoit.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameTest {


    /**
     * Player.field looks the name up only among the fields that Game's own class declares, so a
     * misspelt or inherited field fails the test with an AssertionError.
     */
    private static int stat(Player player, String name) {
        return Player.<Integer>field(player.game(), name);
    }


    /** Allowed things in the bowl give 5, forbidden ones thrown out alone 10. */
    private static void assertSingleScores(Player player) {
        // With 3 allowed items in and 2 forbidden ones out, the score must be 15 + 20 = 35. A pair
        // bonus would break this equality, so call it only after single throws.
        assertEquals(5 * stat(player, "allowedIn") + 10 * stat(player, "unallowedOut"), stat(player, "score"));
        assertEquals(Integer.toString(stat(player, "score")),
            ((TextView) player.activity.findViewById(R.id.score_text)).getText().toString());
    }

    @Test
    public void play() {
        Player player = Player.start();
        player.play();
        Item forbidden = player.waitForItem(true);
        // In GL coordinates y grows upward and the bowl lies near -1, so a falling item's cy
        // shrinks.
        float y = forbidden.cy;
        Player.advance(200);
        assertTrue("it does not fall", forbidden.cy < y);

        int out = stat(player, "unallowedOut");
        player.flingOut(-1, forbidden);
        player.waitUntilGone(forbidden);
        assertEquals(out + 1, stat(player, "unallowedOut"));
        assertSingleScores(player);
        // played returns true as soon as any one of these nine sounds has been played.
        assertTrue(player.played(R.raw.poeng_1, R.raw.poeng_2, R.raw.poeng_3, R.raw.poeng_4, R.raw.poeng_5,
            R.raw.poeng_6, R.raw.poeng_7, R.raw.poeng_8, R.raw.poeng_9));

        // While it waits, waitForItem flings forbidden items out, so this allowed item can fall in
        // untouched.
        Item allowed = player.waitForItem(false);
        int in = stat(player, "allowedIn");
        player.waitUntilGone(allowed);
        assertEquals(in + 1, stat(player, "allowedIn"));
        assertSingleScores(player);
        assertTrue(player.played(R.raw.toalett_1, R.raw.toalett_2, R.raw.toalett_3, R.raw.toalett_4,
            R.raw.toalett_5, R.raw.toalett_6, R.raw.toalett_7));

        player.endGame();
        // endGame stops early once the game has ended, or after 5000 frames, so this assertion is
        // what catches a game that never ends.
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
        // flingOut lifts the fingers from the highest index down, all at the same event time.
        player.flingOut(-1, pair);
        player.waitUntilGone(pair[1]);
        // others thrown out or fallen in meanwhile score on their own
        int alone = stat(player, "unallowedOut") - out - 2;
        // The pair gives 10 + 10 plus a 5 bonus. With no other items scored in the meantime, the
        // score rises by exactly 25.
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
        // The game is fresh, so this is the first allowed item thrown out.
        assertEquals(1, stat(player, "allowedOut"));
        assertFalse(Player.<List<Cover>>field(player.game(), "covers").isEmpty());
        assertTrue(player.played(R.raw.hit_screen_papir, R.raw.hit_screen_tiss, R.raw.hit_screen_turds));
        player.waitUntilGone(allowed);
        // assertSingleScores has no term for allowedOut, so a score that counted this throw would
        // fail here.
        assertSingleScores(player);
    }

    @Test
    public void pairThrownOutApartScoresEachOnce() {
        Player player = Player.start();
        player.play();
        // view animations move the clock on by frames of their own; here each step is kept
        ShadowChoreographer.setPaused(true);
        Item[] pair = player.waitForForbiddenPair();
        int before = stat(player, "score");
        int out = stat(player, "unallowedOut");
        int in = stat(player, "allowedIn");
        long down = SystemClock.uptimeMillis();
        float[][] at = player.hold(down, pair);
        // A drag of 1.5 view widths to the left, which passes the left edge from anywhere on the
        // screen.
        float shift = -1.5f * player.view.getWidth();
        player.touch(down, down + 10, MotionEvent.ACTION_MOVE, at, 2, shift / 3);
        player.touch(down, down + 20, MotionEvent.ACTION_MOVE, at, 2, shift * 2 / 3);
        // Pointer index 1 goes up, so pair[1] is released while finger 0 still holds pair[0] at
        // two thirds of the shift.
        player.touch(down, down + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at, 2, shift);
        List<Item> queue = Player.field(player.game(), "scoringItems");
        while (!queue.contains(pair[1])) {
            Player.advance(1);
        }
        // the other one leaves on the frame that scores the first, 304 ms later
        while (SystemClock.elapsedRealtime() < pair[1].exitTime + 290) {
            Player.advance(1);
        }
        assertTrue(queue.contains(pair[1]));
        long now = SystemClock.uptimeMillis();
        // Only finger 0 is left, so one pointer carries pair[0] on from 4/3 to 2 times the shift.
        player.touch(down, now, MotionEvent.ACTION_MOVE, at, 1, shift * 4 / 3);
        player.touch(down, now + 10, MotionEvent.ACTION_MOVE, at, 1, shift * 5 / 3);
        player.touch(down, now + 20, MotionEvent.ACTION_UP, at, 1, shift * 2);
        Player.advance(16);
        // One frame after the last release, both items are counted.
        assertEquals(out + 2, stat(player, "unallowedOut"));
        Player.advance(400);
        // After 400 ms more the count is unchanged, so neither item was counted a second time.
        assertEquals(out + 2, stat(player, "unallowedOut"));
        // There is no +5 here, because items released apart earn no pair bonus.
        assertEquals(before + 10 + 10 + 5 * (stat(player, "allowedIn") - in), stat(player, "score"));
    }

    @Test
    public void cancelledGestureLetsGoOfEveryItem() {
        Player player = Player.start();
        player.play();
        Item[] pair = player.waitForForbiddenPair();
        long down = SystemClock.uptimeMillis();
        float[][] at = player.hold(down, pair);
        assertTrue(pair[0].dragged && pair[1].dragged);
        // The cancel carries both pointers, and the game must clear dragged on every held item and
        // not just on the first.
        player.touch(down, down + 10, MotionEvent.ACTION_CANCEL, at, 2, 0);
        assertFalse(pair[0].dragged);
        assertFalse(pair[1].dragged);
    }

    /** A thing bounced up off the rim is aimed to reach the middle as it falls to y -1. */
    @Test
    public void timeUntilOutOfAnItemMovingUp() {
        Item item = new Item();
        item.iy = -0.4f;
        item.sy = 0.0004f;
        // The cast to long drops the fraction of a millisecond, so the check allows 0.01.
        item.updateGameTime((long) item.getTimeUntilOut(-1.0f));
        assertEquals(-1.0f, item.cy, 0.01f);
    }
}
