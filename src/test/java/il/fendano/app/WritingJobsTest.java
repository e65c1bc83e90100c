/*
 * Covers the writing program's life through the harness: countdown, rows, pauses, paced rows,
 * mistakes and partial rows, break reminders, manual entries, reopening, row edits, deletions, the
 * licence gate, and the foreground notification. Each test starts with quiet, then drives verbs
 * through act and moves the clock with wait. It reads results from state and session, so row
 * lengths in milliseconds equal the time waited between lines. restartService rebuilds the service
 * from what it saved, which lets tests check the licence and a program surviving the process.
 */
package il.fendano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Each test checks one area and passes its arguments as JSON, either as literal strings or built
 * with JSONObject.
 */
public class WritingJobsTest extends AppHarness {
    @Test
    public void startWithCountdownThenLinesPauseResumeFinish() throws Exception {
        quiet();
        act("start", "{\"mode\":\"free\",\"label\":\"בדיקה\"}");
        JSONObject s = state();
        assertTrue(s.getJSONObject("countdown").getBoolean("active"));
        assertFalse(session().getBoolean("running"));
        // The countdown lasts under 10.7 s. By then the program is running.
        wait(10_700);
        assertTrue(session().getBoolean("running"));
        wait(5_000);
        act("line", "{}");
        assertEquals(1, rows());
        act("line", "{}");
        // The second line comes right after the first, so it is shorter than one second and is
        // dropped.
        assertEquals("a line under a second is not counted", 1, rows());
        act("pause", "{}");
        assertFalse(session().getBoolean("running"));
        wait(60_000);
        act("resume", "{}");
        assertTrue(session().getBoolean("running"));
        wait(3_000);
        act("line", "{}");
        assertEquals(2, rows());
        // The second row measures only the 3 s after resume. The 60 s pause before it is left out.
        assertEquals("the pause is not counted", 3_000, session().getJSONArray("rows").getLong(1));
        act("undo", "{}");
        // Undo takes back the latest row, leaving one.
        assertEquals(1, rows());
        act("finish", "{}");
        s = state();
        assertTrue(s.getJSONObject("session").getBoolean("finished"));
        assertEquals(1, s.getJSONArray("history").length());
        assertEquals("בדיקה", s.getJSONArray("history").getJSONObject(0).getString("label"));
        act("new", "{}");
        // After new, the session is empty, and the finished program stays in history.
        assertEquals("", session().getString("id"));
    }

    @Test
    public void startArgsAreClampedAndSkipOrCancelTheCountdown() throws Exception {
        quiet();
        // Out-of-range arguments: target 900, duration 5 and startLine 0.
        act("start", "{\"mode\":\"paced\",\"target\":900,\"duration\":5,\"startLine\":0,\"page\":\"amud-2\"}");
        act("cancelStart", "{}");
        assertFalse(state().getJSONObject("countdown").getBoolean("active"));
        // Once the countdown is cancelled, waiting past its length must not start the program.
        wait(11_000);
        assertFalse(session().getBoolean("running"));
        act("start", "{\"mode\":\"paced\",\"target\":900,\"duration\":5,\"startLine\":0,\"page\":\"amud-2\"}");
        act("skipCountdown", "{}");
        JSONObject s = session();
        assertTrue(s.getBoolean("running"));
        assertEquals("paced", s.getString("mode"));
        // The values read back show the clamping: target 900 becomes 500, duration 5 becomes
        // 10,000 ms, and startLine 0 becomes 1.
        assertEquals(500, s.getInt("target"));
        assertEquals(10_000, s.getLong("duration"));
        assertEquals(1, s.getInt("startLine"));
        assertEquals("amud-2", s.getString("page"));
    }

    @Test
    public void pacedRowClosesByItselfAndTargetEndsTheProgram() throws Exception {
        quiet();
        act("start", "{\"mode\":\"paced\",\"target\":2,\"duration\":10000,\"countdownEnabled\":false}");
        // In paced mode with a 10,000 ms duration, the first row closes by itself at 10 s, without
        // a line verb.
        wait(10_500);
        assertEquals("the timer closed the first row", 1, rows());
        assertTrue(state().getString("notice").contains("1"));
        // A second 10 s row brings the count to the target of 2, so the program finishes with
        // reason target and is saved to history.
        wait(10_000);
        JSONObject s = state();
        assertTrue(s.getJSONObject("session").getBoolean("finished"));
        assertEquals("target", s.getJSONObject("session").getString("finishReason"));
        assertEquals(1, s.getJSONArray("history").length());
    }

    @Test
    public void mistakesAndPartialRowsOnLiveAndSavedPrograms() throws Exception {
        quiet();
        act("start", "{\"countdownEnabled\":false}");
        act("markPartial", "{\"partial\":true}");
        act("markMistake", "{\"note\":\"חסרה אות\"}");
        JSONObject s = session();
        assertTrue(s.getBoolean("currentPartial"));
        assertTrue(s.getBoolean("currentMistake"));
        wait(2_000);
        act("line", "{}");
        s = session();
        assertTrue(s.getJSONArray("rowPartial").getBoolean(0));
        assertTrue(s.getJSONArray("rowMistake").getBoolean(0));
        assertEquals("חסרה אות", s.getJSONArray("rowMistakeNote").getString(0));
        act("finish", "{}");
        String id = s.getString("id");
        act("markMistake", new JSONObject().put("id", id).put("rowIndex", 0).put("mistake", false));
        JSONObject saved = state().getJSONArray("history").getJSONObject(0);
        assertFalse(saved.getJSONArray("rowMistake").getBoolean(0));
    }

    @Test
    public void breakReminderFallsDueAfterRowsAndSnoozes() throws Exception {
        quiet();
        act("settings", "{\"breakEveryMinutes\":1}");
        act("start", "{\"countdownEnabled\":false}");
        // With a one-minute interval, 30 s of writing is not yet enough for a break.
        wait(30_000);
        act("line", "{}");
        assertFalse(state().getJSONObject("breakReminder").getBoolean("due"));
        // After 61 s in all the reminder is due. It is checked on the line, and it reports its
        // interval as 60,000 ms.
        wait(31_000);
        act("line", "{}");
        JSONObject reminder = state().getJSONObject("breakReminder");
        assertTrue(reminder.getBoolean("due"));
        assertEquals(60_000, reminder.getLong("intervalMs"));
        act("snoozeBreak", "{}");
        assertFalse(state().getJSONObject("breakReminder").getBoolean("due"));
    }

    @Test
    public void enterWritingSplitsOverPagesOrRefusesABadRange() throws Exception {
        quiet();
        // The range crosses from amud-1 to amud-2. It is saved as one entered program per page,
        // with four rows between them.
        act("enterWriting", "{\"fromPage\":\"amud-1\",\"fromLine\":41,\"toPage\":\"amud-2\",\"toLine\":2,\"totalMs\":400000,\"label\":\"ידני\"}");
        JSONArray history = state().getJSONArray("history");
        assertEquals(2, history.length());
        int lines = 0;
        for (int i = 0; i < history.length(); i++) {
            assertEquals("entered", history.getJSONObject(i).getString("mode"));
            lines += history.getJSONObject(i).getJSONArray("rows").length();
        }
        assertEquals(4, lines);
        // The end comes before the start, so the range is refused: history keeps its two entries
        // and a notice is set.
        act("enterWriting", "{\"fromPage\":\"amud-2\",\"fromLine\":5,\"toPage\":\"amud-1\",\"toLine\":2,\"totalMs\":1000}");
        assertEquals(2, state().getJSONArray("history").length());
        assertNotEquals("", state().getString("notice"));
    }

    @Test
    public void reopenContinuesAFinishedProgramButNotAnEnteredOne() throws Exception {
        quiet();
        writeRow(2_000);
        act("finish", "{}");
        String id = session().getString("id");
        act("enterWriting", "{\"fromPage\":\"amud-3\",\"fromLine\":1,\"toPage\":\"amud-3\",\"toLine\":1,\"totalMs\":1000}");
        String entered = "";
        JSONArray history = state().getJSONArray("history");
        for (int i = 0; i < history.length(); i++)
            if (history.getJSONObject(i).getString("mode").equals("entered")) entered = history.getJSONObject(i).getString("id");
        act("new", "{}");
        // An entered program cannot be reopened, so the session stays empty.
        act("reopenProgram", new JSONObject().put("id", entered));
        assertEquals("", session().getString("id"));
        act("reopenProgram", new JSONObject().put("id", id));
        JSONObject s = session();
        assertEquals(id, s.getString("id"));
        assertTrue(s.getBoolean("running"));
        // The reopened program runs live again and leaves history, which now holds only the
        // entered program.
        assertEquals(1, state().getJSONArray("history").length());
    }

    @Test
    public void rowEditAddsMeasuredTimeToASavedRow() throws Exception {
        quiet();
        writeRow(2_000);
        act("finish", "{}");
        String id = session().getString("id");
        act("new", "{}");
        act("beginRowEdit", new JSONObject().put("id", id).put("rowIndex", 0).put("kind", "writing"));
        assertFalse(state().isNull("rowEditor"));
        // The first measured take, of 5 s, is later thrown away by retry.
        wait(5_000);
        act("line", "{}");
        JSONObject editor = state().getJSONObject("rowEditor");
        assertTrue(editor.getBoolean("ready"));
        act("line", "{}");
        // While the edit is ready, line verbs are refused, so ready stays true.
        assertTrue("live verbs are refused while the edit is ready", state().getJSONObject("rowEditor").getBoolean("ready"));
        act("retryRowEdit", "{}");
        assertFalse(state().getJSONObject("rowEditor").getBoolean("ready"));
        wait(4_000);
        act("reviewRowEdit", "{}");
        act("saveRowEdit", "{}");
        assertTrue(state().isNull("rowEditor"));
        JSONObject saved = state().getJSONArray("history").getJSONObject(0);
        // The saved row becomes 6,000 ms: its original 2,000 plus the 4,000 measured after the
        // retry.
        assertEquals(6_000, saved.getJSONArray("rows").getLong(0));
        act("beginRowEdit", new JSONObject().put("id", id).put("rowIndex", 0).put("kind", "proofreading"));
        // Cancelling an edit drops the editor without saving.
        act("cancelRowEdit", "{}");
        assertTrue(state().isNull("rowEditor"));
    }

    @Test
    public void journalDeletionsAndTheirRefusals() throws Exception {
        quiet();
        writeRow(2_000);
        wait(2_000);
        act("line", "{}");
        act("finish", "{}");
        String first = session().getString("id");
        act("new", "{}");
        act("start", "{}");
        // start with no arguments runs a countdown, and deletions in the journal are refused
        // during it.
        act("deleteRow", new JSONObject().put("id", first).put("rowIndex", 0));
        assertEquals("refused during a countdown", 2, state().getJSONArray("history").getJSONObject(0).getJSONArray("rows").length());
        act("cancelStart", "{}");
        act("deleteRow", new JSONObject().put("id", first).put("rowIndex", 0));
        assertEquals(1, state().getJSONArray("history").getJSONObject(0).getJSONArray("rows").length());
        act("beginRowEdit", new JSONObject().put("id", first).put("rowIndex", 0).put("kind", "writing"));
        // Deleting the program and clearing history are both refused while a row edit is open.
        act("deleteProgram", new JSONObject().put("id", first));
        act("clearHistory", "{}");
        assertEquals("refused during a row edit", 1, state().getJSONArray("history").length());
        act("cancelRowEdit", "{}");
        act("deleteProgram", new JSONObject().put("id", first));
        assertEquals(0, state().getJSONArray("history").length());
        act("enterWriting", "{\"fromPage\":\"amud-3\",\"fromLine\":1,\"toPage\":\"amud-3\",\"toLine\":1,\"totalMs\":1000}");
        writeRow(2_000);
        // The id is that of the live program, not a finished one, so deletion is refused with a
        // notice.
        act("deleteProgram", new JSONObject().put("id", session().getString("id")));
        assertEquals("אפשר למחוק רק תוכנית שהושלמה", state().getString("notice"));
        // Clearing history still works with a live program, because the live program is not in the
        // saved history.
        act("clearHistory", "{}");
        assertEquals(0, state().getJSONArray("history").length());
    }

    @Test
    public void licenceGateBlocksTheStartOnceTheTrialIsOver() throws Exception {
        quiet();
        JSONObject licence = state().getJSONObject("license");
        assertEquals("trial", licence.getString("status"));
        assertFalse(licence.getBoolean("blocked"));
        long now = System.currentTimeMillis();
        // A licence first seen 15 days ago (15 × 86,400,000 ms) puts the trial past its end once
        // the service reloads it.
        service.getSharedPreferences("fendano", 0).edit().putString("license", new JSONObject()
                .put("firstSeen", now - 15L * 86_400_000L).put("maxWall", now).toString()).commit();
        restartService();
        licence = state().getJSONObject("license");
        assertTrue(licence.getBoolean("blocked"));
        act("start", "{\"countdownEnabled\":false}");
        assertFalse(session().getBoolean("running"));
        assertTrue(state().getString("notice").startsWith("המנוי הסתיים"));
        // A code that fails validation leaves the gate blocked and sets a notice.
        act("activateLicense", "{\"code\":\"FENDANO-abc.def\"}");
        assertTrue(state().getJSONObject("license").getBoolean("blocked"));
        assertTrue(state().getString("notice").contains("אינו תקין"));
        act("clearLicense", "{}");
        assertEquals("הקוד הוסר מהמכשיר.", state().getString("notice"));
    }

    @Test
    public void notificationWakeLockAndStateSurvivingTheProcess() throws Exception {
        quiet();
        act("start", "{\"countdownEnabled\":false,\"label\":\"לילה\"}");
        wait(2_000);
        act("line", "{}");
        android.app.Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("שורה · בכתיבה", shadowOf(shown).getContentTitle().toString());
        // A wake lock is held while writing runs.
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        android.app.PendingIntent action = shown.actions[0].actionIntent;
        android.content.Intent sent = shadowOf(action).getSavedIntent();
        assertEquals("pause", sent.getAction());
        // The notification's first action sends pause. Delivering that intent to the service
        // pauses the program and releases the wake lock.
        serviceController.withIntent(sent).startCommand(0, 3);
        idle();
        assertFalse(session().getBoolean("running"));
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        act("resume", "{}");
        wait(1_000);
        restartService();
        JSONObject s = session();
        assertEquals("לילה", s.getString("label"));
        assertEquals(1, s.getJSONArray("rows").length());
        // Two interruptions: the pause sent from the notification, and the restart. After the
        // restart the program comes back paused, with its label and row kept.
        assertEquals("the process death counts as an interruption", 2, s.getInt("pauseCount"));
        assertFalse(s.getBoolean("running"));
    }
}
