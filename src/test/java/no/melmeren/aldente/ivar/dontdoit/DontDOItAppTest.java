/*
 * Exercises DontDOItApp's upload queue and top-10 download against the HighscoreServer stub on
 * HighscoreServer.PORT, so the test manifest's highscoreServer must point at that port. Background
 * tasks run inline, and a second HighscoreDBHelper over the same database lets each test read what
 * the app queued or cached. Tests that need the server start it themselves; the others see a
 * failed connection.
 */
package no.melmeren.aldente.ivar.dontdoit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import no.melmeren.aldente.ivar.dontdoit.model.HighscoreDBHelper;
import no.melmeren.aldente.ivar.dontdoit.model.Score;
import no.melmeren.aldente.ivar.dontdoit.model.ScoreExtended;
import stubs.HighscoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DontDOItAppTest {

    /**
     * The test's application, whose onCreate has already read the server address.
     */
    private final DontDOItApp app = (DontDOItApp) RuntimeEnvironment.getApplication();
    private final HighscoreDBHelper db = new HighscoreDBHelper(app);
    private HighscoreServer server;

    @Before
    public void setUp() {
        // the background work runs at once, so the test sees its end
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Only tests that started the stub stop it. The helper is always closed, so the next test
        // opens its own.
        if (server != null) {
            server.stop();
        }
        db.close();
    }

    @Test
    public void scheduledScoreReachesTheServerAndLeavesPending() throws Exception {
        server = HighscoreServer.start(HighscoreServer.PORT);
        app.setNick("Ola");
        app.scheduleScoreForUpload(app.createScore(42, 5000, 3, 1, 4, true));
        // The queue is empty because the stub answered 200 and the inline task deleted the row.
        assertTrue(db.getPendingScores().isEmpty());
        List<JSONObject> received = server.getScores();
        assertEquals(1, received.size());
        assertEquals(42, received.get(0).getInt("score"));
        assertEquals("Ola", received.get(0).getString("nick"));
        assertEquals(4, received.get(0).getInt("unallowedOut"));
    }

    @Test
    public void withTheServerDownTheScoreStaysForTheNextTry() throws Exception {
        // With no server running yet, this send fails and the row stays. The loop below checks
        // that createScore filled all six text fields.
        app.scheduleScoreForUpload(app.createScore(7, 0, 0, 0, 0, false));
        List<ScoreExtended> pending = db.getPendingScores();
        assertEquals(1, pending.size());
        ScoreExtended score = pending.get(0);
        for (String field : new String[]{score.nick, score.email, score.platform, score.deviceInfo, score.deviceId, score.digest}) {
            assertNotNull(field);
        }
        assertFalse(score.completed);

        server = HighscoreServer.start(HighscoreServer.PORT);
        // This call sends both queued rows, score 7 and score 8, so the stub ends with two.
        app.scheduleScoreForUpload(app.createScore(8, 0, 0, 0, 0, true));
        assertTrue(db.getPendingScores().isEmpty());
        assertEquals(2, server.getScores().size());
    }

    @Test
    public void downloadFillsTop10WithPositionsAndMarksOwnRows() throws Exception {
        server = HighscoreServer.start(HighscoreServer.PORT);
        app.setNick("Meg");
        app.scheduleScoreForUpload(app.createScore(20, 0, 0, 0, 0, true));
        // Stands in for another device's score: createScore fills every field, then nick and
        // deviceId are overwritten before queuing.
        ScoreExtended other = app.createScore(30, 0, 0, 0, 0, true);
        other.nick = "Per";
        other.deviceId = "another device";
        app.scheduleScoreForUpload(other);

        // The stub must rank 30 above 20 and flag only the row whose deviceId matches this
        // install's id.
        app.downloadHighscores(false);
        List<Score> top10 = app.getTop10();
        assertEquals(2, top10.size());
        assertEquals("Per", top10.get(0).nick);
        assertEquals(1, top10.get(0).position);
        assertFalse(top10.get(0).isSelf);
        assertEquals("Meg", top10.get(1).nick);
        assertEquals(2, top10.get(1).position);
        assertEquals(20, top10.get(1).score);
        assertTrue(top10.get(1).isSelf);
    }
}
