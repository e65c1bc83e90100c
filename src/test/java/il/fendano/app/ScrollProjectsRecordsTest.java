/*
 * Drives the app end to end through AppHarness: actions go in through act, the test moves on with
 * wait, and results are read back from the state and session JSON. It covers the scroll index,
 * line preview and the plan that follows written lines across a page end. It also covers the
 * holy-line cue and missed declarations, project drafts, archiving and page marks, and personal
 * records with their dismissal and reset. Finally it checks how settings are merged, clamped and
 * validated, and that they are kept across a service restart.
 */
package il.fendano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ScrollProjectsRecordsTest extends AppHarness {
    /**
     * Builds a minimal project of kind torah; callers add pages when the page limit matters.
     */
    private JSONObject project(String name) throws Exception {
        return new JSONObject().put("name", name).put("kind", "torah").put("unitLabel", "עמוד")
                .put("linesPerUnit", 42).put("priceAgorot", 1000);
    }

    /**
     * Looks a project up by name in the current state and returns its id, or an empty string when
     * no project has that name.
     */
    private String projectId(String name) throws Exception {
        JSONArray projects = state().getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++)
            if (projects.getJSONObject(i).getString("name").equals(name)) return projects.getJSONObject(i).getString("id");
        return "";
    }

    @Test
    public void scrollIndexPositionPreviewAndPlan() throws Exception {
        quiet();
        JSONArray scroll = state().getJSONArray("scroll");
        assertEquals(4, scroll.length());
        assertEquals("amud-1", scroll.getJSONObject(0).getString("id"));
        assertEquals(1, scroll.getJSONObject(0).getInt("safekLines"));
        act("previewLine", "{\"page\":\"amud-2\",\"line\":3}");
        JSONObject preview = state().getJSONObject("previewLine");
        assertEquals(2, preview.getJSONArray("names").length());
        assertEquals(1, preview.getJSONArray("groups").length());
        act("clearPreviewLine", "{}");
        assertTrue(state().isNull("previewLine"));

        act("settings", "{\"plan\":{\"page\":\"amud-1\",\"startLine\":41,\"setAt\":1}}");
        act("start", "{\"page\":\"amud-1\",\"startLine\":41,\"countdownEnabled\":false}");
        JSONObject position = state().getJSONObject("position");
        assertEquals("amud-1", position.getString("page"));
        assertEquals(41, position.getInt("line"));
        for (int row = 0; row < 3; row++) {
            wait(2_000);
            act("line", "{}");
        }
        position = state().getJSONObject("position");
        assertEquals("the line past the page's end carries onto the next page", "amud-2", position.getString("atPage"));
        assertEquals(2, position.getInt("atLine"));
        act("finish", "{}");
        JSONObject planned = state().getJSONObject("plannedPosition");
        assertEquals("the plan follows the lines written past the page", "amud-2", planned.getString("page"));
        assertEquals(2, planned.getInt("line"));
        act("new", "{}");
        act("start", "{\"page\":\"amud-1\",\"startLine\":41,\"countdownEnabled\":false}");
        assertEquals("the start continues after the last program", "amud-2", session().getString("page"));
        assertEquals(2, session().getInt("startLine"));
    }

    @Test
    public void holyLineSetsItsCueAndALineLeftWithoutTheDeclarationIsMissed() throws Exception {
        // The program starts with microphone permission granted, and its first line carries a holy
        // name, so the state holds a sanctify cue for that line.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        act("start", "{\"page\":\"amud-1\",\"startLine\":1,\"countdownEnabled\":false}");
        JSONObject sanctify = state().getJSONObject("sanctify");
        assertEquals(1, sanctify.getInt("line"));
        assertEquals("אלהים", sanctify.getJSONArray("names").getString(0));
        assertTrue(sanctify.getBoolean("required"));
        wait(2_000);
        act("line", "{}");
        JSONObject miss = state().getJSONObject("sanctifyMiss");
        assertEquals(1, miss.getInt("line"));
        assertEquals(0, miss.getInt("said"));
        assertEquals(1, session().getJSONArray("sanctifyMissed").getInt(0));
        // One template is stored first; removing slot -2 then empties it and posts a notice that
        // the personal recordings were deleted.
        act("settings", "{\"sanctifyTemplates\":[\"לשם קדושת השם\",\"\",\"\",\"\",\"\"]}");
        act("removeSanctifyTemplate", "{\"slot\":-2}");
        assertEquals("", state().getJSONObject("settings").getJSONArray("sanctifyTemplates").getString(0));
        assertEquals("ההקלטות האישיות נמחקו.", state().getString("notice"));
    }

    @Test
    public void projectsDraftsAndPageMarks() throws Exception {
        quiet();
        // 6000 pages is over the limit, so nothing is saved; 245 is accepted.
        act("saveProject", project("ספר א").put("pages", 6000));
        assertEquals("pages over the limit are refused", 0, state().getJSONArray("projects").length());
        act("saveProject", project("ספר א").put("pages", 245));
        act("saveProject", project("ספר ב"));
        String a = projectId("ספר א"), b = projectId("ספר ב");
        act("switchProject", new JSONObject().put("id", a));
        assertEquals(a, state().getJSONObject("settings").getString("selectedProjectId"));
        // A row written while a project is selected ties the open program to that project.
        writeRow(2_000);
        assertEquals(a, session().getJSONObject("project").getString("id"));
        // Switching away parks the unfinished program as a draft and leaves an empty session.
        // Switching back restores its one row and removes the draft.
        act("switchProject", new JSONObject().put("id", b));
        assertEquals("the unfinished program is parked", 1, state().getJSONArray("projectDrafts").length());
        assertEquals("", session().getString("id"));
        act("archiveProject", new JSONObject().put("id", a).put("archived", true));
        assertFalse("a project with a draft is not archived", state().getJSONArray("projects").getJSONObject(0).getBoolean("archived"));
        act("switchProject", new JSONObject().put("id", a));
        assertEquals(1, rows());
        assertEquals(0, state().getJSONArray("projectDrafts").length());
        // The restored program is resumed and finished, and then reassigned from history to the
        // other project.
        act("resume", "{}");
        act("finish", "{}");
        String program = session().getString("id");
        act("new", "{}");
        act("assignProject", new JSONObject().put("id", program).put("projectId", b));
        assertEquals(b, state().getJSONArray("history").getJSONObject(0).getJSONObject("project").getString("id"));
        // The page range includes both ends, so page 3 gets the mark under the string key "3".
        act("markPages", new JSONObject().put("id", a).put("from", 1).put("to", 3).put("mark", "done"));
        JSONObject marks = state().getJSONArray("projects").getJSONObject(0).getJSONObject("pageMarks");
        assertEquals("done", marks.getString("3"));
        // Archiving the selected project also clears the selection.
        act("archiveProject", new JSONObject().put("id", a).put("archived", true));
        assertEquals("", state().getJSONObject("settings").getString("selectedProjectId"));
        // With both projects archived, selecting one through settings is not enough: the start is
        // refused with a notice asking for an active project.
        act("switchProject", new JSONObject().put("id", b));
        act("archiveProject", new JSONObject().put("id", b).put("archived", true));
        act("settings", new JSONObject().put("selectedProjectId", b));
        act("start", "{\"countdownEnabled\":false}");
        assertEquals("בחר פרויקט פעיל לפני התחלת הכתיבה.", state().getString("notice"));
        act("deleteProject", new JSONObject().put("id", a));
        assertEquals(1, state().getJSONArray("projects").length());
    }

    @Test
    public void recordsPraiseResetAndDismissAndTheDayBoundary() throws Exception {
        quiet();
        // The first row, at five seconds, gives no praise. The second, at three seconds, is faster
        // and becomes a speed record of 3000 ms.
        act("start", "{\"countdownEnabled\":false}");
        wait(5_000);
        act("line", "{}");
        assertTrue(state().isNull("recordPraise"));
        wait(3_000);
        act("line", "{}");
        JSONObject praise = state().getJSONObject("recordPraise");
        assertEquals("speed", praise.getString("kind"));
        assertEquals(3_000, praise.getLong("lineMs"));
        assertEquals(3_000, state().getJSONObject("personalBests").getLong("speedMs"));
        // Dismissing the latest speed record brings back the previous best of 5000, so the app
        // keeps more than just the current best.
        act("dismissLastRecord", "{\"kind\":\"speed\"}");
        assertEquals("שיא המהירות האחרון בוטל. השיא הקודם חזר.", state().getString("notice"));
        assertEquals(5_000, state().getJSONObject("personalBests").getLong("speedMs"));
        act("resetRecord", "{\"kind\":\"all\"}");
        assertEquals(0, state().getJSONObject("personalBests").getLong("speedMs"));

        // A day start of 1500 minutes is past the day's 1440, so it is clamped to 1439, the last
        // minute. Today's date is then the calendar date of now minus 1439 minutes, because the
        // day only turns over at that minute.
        act("settings", "{\"dayStartMinutes\":1500}");
        assertEquals(1439, state().getJSONObject("settings").getInt("dayStartMinutes"));
        long now = System.currentTimeMillis();
        String shifted = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now - 1439L * 60_000L));
        assertEquals(shifted, state().getJSONObject("personalBests").getJSONObject("today").getString("day"));
    }

    @Test
    public void settingsAreMergedValidatedAndFirstRunDefaultsApplyOnce() throws Exception {
        // Only the keys sent are changed; the rest of the settings keep their values.
        act("settings", "{\"vibration\":false,\"lightTheme\":false,\"sensitivity\":80}");
        JSONObject settings = state().getJSONObject("settings");
        assertFalse(settings.getBoolean("vibration"));
        assertEquals(80, settings.getInt("sensitivity"));
        // A line phrase that is already another command is refused: it is not stored, and a notice
        // explains why. A free phrase is then stored.
        act("settings", "{\"voiceLinePhrase\":\"עצור כתיבה\"}");
        assertFalse(state().getJSONObject("settings").has("voiceLinePhrase"));
        assertNotEquals("", state().getString("notice"));
        act("settings", "{\"voiceLinePhrase\":\"הלאה בבקשה\"}");
        assertEquals("הלאה בבקשה", state().getJSONObject("settings").getString("voiceLinePhrase"));
        // A negative day start is raised to 0, the low end of its range.
        act("settings", "{\"stamFont\":\"sefarad\",\"dayStartMinutes\":-5}");
        settings = state().getJSONObject("settings");
        assertEquals("sefarad", settings.getString("stamFont"));
        assertEquals(0, settings.getInt("dayStartMinutes"));
        // After a restart, the saved settings come back and the first-run defaults are not applied
        // over them.
        restartService();
        settings = state().getJSONObject("settings");
        assertFalse("a fresh install's defaults do not come back", settings.getBoolean("vibration"));
        assertFalse(settings.getBoolean("lightTheme"));
    }
}
