/*
 * Checks the voice features: spoken lines and commands, the holy-line declaration, enrolling
 * phrase templates, the test modes, and what happens when the microphone is refused. Each test
 * grants the microphone and sets up the harness's speech device. It then waits with until for the
 * voicePhase to reach listening before say speaks a phrase. After that it reads voiceOutcome, the
 * session, or settings from state. quietDown turns voice off and clears the audio record shadow's
 * source, so no capture carries over into the next test.
 */
package il.fendano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

/** The device's part for voice: the speech device of the harness, with the microphone granted. */
public class VoiceJobsTest extends AppHarness {
    @Before
    public void device() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        speechDevice();
    }

    @After
    public void quietDown() {
        // Voice can only be turned off while a service instance exists, because act needs a
        // service to receive the verb.
        if (WritingService.instance != null) act("voice", "{\"enabled\":false}");
        // The audio record source is static in the shadow, so it must be cleared between tests.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Used as the assertion message, so a failed check shows how the phrase was classified and the
     * feedback given.
     */
    private String heard() {
        return state().optString("voiceOutcome") + ": " + state().optString("voiceFeedback");
    }

    private String phase() {
        return state().optString("voicePhase");
    }

    @Test
    public void voiceLoadsListensAndCountsALine() throws Exception {
        act("start", "{\"countdownEnabled\":false,\"page\":\"amud-4\"}");
        act("voice", "{\"enabled\":true}");
        // Phrases are only heard once the phase reads listening. Speaking earlier would test
        // nothing.
        until("listening", () -> phase().equals("listening"));
        wait(3_000);
        say("סיימתי שורה");
        assertEquals(1, rows());
        // The looper's clock stands still while the phrase is heard, so its capture begins 416 ms
        // (pre-roll and first block) before it: there the line ends.
        assertEquals(3_000 - 416, session().getJSONArray("rows").getLong(0));
        assertEquals("success", state().getString("voiceOutcome"));
        // Restarting voice must return to listening without the program being restarted.
        act("restartVoice", "{}");
        until("listening again", () -> phase().equals("listening"));
    }

    private void listenWhileWriting(String page) {
        act("start", "{\"countdownEnabled\":false,\"page\":\"" + page + "\"}");
        act("voice", "{\"enabled\":true}");
        until("listening", () -> phase().equals("listening"));
        // Three seconds of writing let a spoken line pass the one-second minimum for a row.
        wait(3_000);
    }

    @Test
    public void spokenCommandsPauseResumeMarkAndFinish() throws Exception {
        listenWhileWriting("amud-4");
        say("עצור כתיבה");
        assertEquals(heard(), false, session().getBoolean("running"));
        wait(2_000);
        say("המשך כתיבה");
        assertEquals(heard(), true, session().getBoolean("running"));
        wait(2_000);
        say("טעות");
        assertEquals(heard(), true, session().getBoolean("currentMistake"));
        wait(2_000);
        say("שלום לכולם");
        // A phrase that matches no command is classified as ignored and adds no row.
        assertEquals("ignored", state().getString("voiceOutcome"));
        assertEquals(0, rows());
        act("settings", "{\"voiceLinePhrase\":\"הלאה בבקשה\"}");
        wait(2_000);
        say("סיימתי שורה");
        // Once voiceLinePhrase is set, the default line phrase no longer closes a row.
        assertEquals("the custom phrase replaces the line phrase", 0, rows());
        wait(2_000);
        say("הלאה בבקשה");
        assertEquals(heard(), 1, rows());
        wait(2_000);
        say("סיימתי כתיבה");
        assertEquals(heard(), true, session().getBoolean("finished"));
        // A spoken finish records voice as the finish reason.
        assertEquals("voice", session().getString("finishReason"));
    }

    @Test
    public void declarationOnAHolyLineAndALineLeftWithoutIt() throws Exception {
        listenWhileWriting("amud-1");
        say("לשם קדושת השם");
        // On amud-1 the declaration is counted in sanctify.said and marks the current line as
        // declared.
        assertEquals(1, state().getJSONObject("sanctify").getInt("said"));
        assertTrue(state().getJSONObject("sanctify").getBoolean("declared"));
        act("line", "{}");
        assertTrue(state().isNull("sanctifyMiss"));
        assertEquals(1, session().getJSONArray("sanctifyDeclared").getInt(0));
        wait(2_000);
        act("line", "{}");
        assertEquals(2, state().getJSONObject("sanctifyMiss").getInt("line"));
    }

    @Test
    public void enrollmentStoresTheNextPhraseAsATemplate() throws Exception {
        act("enrollSanctify", "{\"slot\":0}");
        // enrollSlot shows which template slot waits for the next phrase, and -1 means none.
        assertEquals(0, state().getInt("enrollSlot"));
        until("listening", () -> phase().equals("listening"));
        say("לשם קדושת השם");
        assertEquals("לשם קדושת השם", state().getJSONObject("settings").getJSONArray("sanctifyTemplates").getString(0));
        assertEquals(-1, state().getInt("enrollSlot"));
        act("removeSanctifyTemplate", "{\"slot\":0}");
        // Removing a template leaves its slot in the array, emptied, rather than shifting the
        // other slots.
        assertEquals("", state().getJSONObject("settings").getJSONArray("sanctifyTemplates").getString(0));
    }

    @Test
    public void testModesReportWhatWasHeardAndChangeNoProgram() throws Exception {
        act("voice", "{\"enabled\":true}");
        act("openVoice", "{}");
        until("listening", () -> phase().equals("listening"));
        say("סיימתי שורה");
        // The test screen reports a recognised line as test_success, and the session id stays
        // empty, so no program was started.
        assertEquals("test_success", state().getString("voiceOutcome"));
        assertEquals("", session().getString("id"));
        act("testVoice", "{}");
        until("the test window", () -> phase().equals("test"));
        act("stopTest", "{}");
        act("closeVoice", "{}");
        // Closing the test screen leaves no enrollment pending.
        assertEquals(-1, state().getInt("enrollSlot"));
    }

    @Test
    public void withoutTheMicrophoneVoiceTurnsOff() throws Exception {
        act("voice", "{\"enabled\":true}");
        // Refusing the microphone moves the phase to permission and turns voice off in the state.
        act("micDenied", "{}");
        assertEquals("permission", phase());
        assertEquals(false, state().getBoolean("voice"));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        act("voice", "{\"enabled\":true}");
        // The request is answered as denied, as the system would answer, and idle lets the result
        // be handled. Voice must then be switched off in the saved settings too.
        activity.onRequestPermissionsResult(4, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("permission", phase());
        assertEquals(false, state().getJSONObject("settings").getBoolean("voiceEnabled"));
    }
}

