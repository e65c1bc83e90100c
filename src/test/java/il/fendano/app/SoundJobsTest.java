/*
 * Checks which sounds, tones and vibrations the app produces for its writing verbs and settings,
 * and how a custom line cue is recorded, imported and removed. Each test drives the app through
 * the harness's act verbs and lets clock time pass with wait. It then reads the clip names
 * collected in sounded, the tone count from ShadowToneGenerator, or the vibrator shadow. played
 * isolates the clips started by a single step. wav builds real audio files for the import picker.
 */
package il.fendano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Vibrator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** The device's part: the media of the harness, each clip that starts noted by name. */
public class SoundJobsTest extends AppHarness {
    @Before
    public void device() throws Exception {
        // Sets up the harness's media before quiet runs, so every test starts from the same sound
        // setup.
        media();
        quiet();
    }

    /** A silent WAV file of that many seconds (8 kHz, 8-bit mono). */
    private static File wav(int seconds) throws Exception {
        // Size follows from 8,000 one-byte frames per second. For example, wav(3) writes 24,000
        // zero bytes, and the frame count given to AudioInputStream is also 24,000, so the file
        // lasts exactly 3 s.
        File file = File.createTempFile("clip", ".wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000 * seconds]),
                new AudioFormat(8000, 8, 1, true, false), 8000L * seconds), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /**
     * Clears sounded, runs the step, and lets 1.5 s pass so that delayed clips start too. It
     * returns a copy because the next call or test clears sounded in place.
     */
    private List<String> played(Runnable step) {
        sounded.clear();
        step.run();
        wait(1_500);
        return new ArrayList<>(sounded);
    }

    @Test
    public void testAlertFollowsTheAlertModeAndVolume() throws Exception {
        // With no custom file, the test alert plays the bundled line clip. Once custom-line.m4a
        // exists in the files directory, it plays that instead.
        assertEquals(List.of("audio/line.mp3"), played(() -> act("testAlert", "{}")));
        Files.write(new File(activity.getFilesDir(), "custom-line.m4a").toPath(), new byte[]{1});
        assertEquals(List.of("files/custom-line.m4a"), played(() -> act("testAlert", "{}")));
        act("settings", "{\"alert\":\"beep\"}");
        // In beep mode no clip starts. One tone is counted instead; the tone list is static, so
        // this count assumes no earlier tone in this test.
        assertEquals(List.of(), played(() -> act("testAlert", "{}")));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        act("settings", "{\"alert\":\"silent\"}");
        // In silent mode the test alert still plays the custom clip.
        assertEquals("a forced cue still sounds", List.of("files/custom-line.m4a"), played(() -> act("testAlert", "{}")));
        act("settings", "{\"alert\":\"voice\",\"volume\":0}");
        // With voice mode and volume 0, nothing plays at all.
        assertEquals(List.of(), played(() -> act("testAlert", "{}")));
    }

    @Test
    public void minuteBellOnTestAndAtEachNewMinuteOfTheRow() {
        assertEquals(List.of("audio/minute-bell.wav"), played(() -> act("testMinuteBell", "{}")));
        act("start", "{\"countdownEnabled\":false}");
        sounded.clear();
        // 61 s crosses the first full minute of the row, so the bell must have rung by then.
        wait(61_000);
        assertTrue(sounded.contains("audio/minute-bell.wav"));
        act("settings", "{\"minuteBell\":false}");
        sounded.clear();
        // With the bell off, a further full minute passes without it.
        wait(60_000);
        assertFalse(sounded.contains("audio/minute-bell.wav"));
    }

    @Test
    public void cuesOfStartLineAndFinishPlayInTheQueuesOrder() {
        assertEquals(List.of("audio/countdown.wav"), played(() -> act("start", "{\"page\":\"amud-1\",\"startLine\":1}")));
        sounded.clear();
        wait(11_000);
        assertEquals(List.of("audio/goodluck.mp3", "audio/sanctify.mp3"), sounded);
        assertEquals(List.of("audio/marked.mp3", "audio/sanctify.mp3"), played(() -> act("line", "{}")));
        assertEquals(List.of("audio/finish.mp3"), played(() -> act("finish", "{}")));
    }

    @Test
    public void aClipThatFailsFallsBackToABeep() {
        // failing makes the marked clip fail when played. The line must then add exactly one tone
        // to the count taken just before it.
        failing.add("audio/marked.mp3");
        act("start", "{\"countdownEnabled\":false,\"page\":\"amud-4\"}");
        wait(2_000);
        int tones = ShadowToneGenerator.getPlayedTones().size();
        played(() -> act("line", "{}"));
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void vibrationOnLineAndFinishUnlessTurnedOff() {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        act("start", "{\"countdownEnabled\":false,\"page\":\"amud-4\"}");
        wait(2_000);
        act("line", "{}");
        // The vibrator shadow keeps only the length of the latest vibration: 100 ms for a line,
        // then 350 ms for finish.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        act("finish", "{}");
        assertEquals(350, shadowOf(vibrator).getMilliseconds());
        act("new", "{}");
        act("settings", "{\"vibration\":false}");
        act("start", "{\"countdownEnabled\":false,\"page\":\"amud-4\"}");
        wait(2_000);
        act("line", "{}");
        // Still 350 after the line, which shows that no new vibration ran once vibration was
        // turned off.
        assertEquals(350, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void customLineCueRecordedImportedAndRemoved() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File custom = new File(activity.getFilesDir(), "custom-line.m4a");
        act("recordAudio", "{}");
        assertTrue(bridge.isRecording());
        // The bytes written to recording-temp.m4a give the stop step a take to keep or reject.
        Files.write(new File(activity.getFilesDir(), "recording-temp.m4a").toPath(), new byte[]{1, 2});
        // 400 ms is under the 700 ms minimum, so the take is rejected with a toast and no custom
        // file is created.
        wait(400);
        act("stopRecording", "{}");
        assertEquals("a take under 700 ms is kept out", "ההקלטה קצרה מדי. נסה שוב.", ShadowToast.getTextOfLatestToast());
        assertFalse(custom.exists());
        act("recordAudio", "{}");
        Files.write(new File(activity.getFilesDir(), "recording-temp.m4a").toPath(), new byte[]{1, 2});
        wait(2_000);
        act("stopRecording", "{}");
        // After 2 s the take is long enough, so it becomes custom-line.m4a and the state flags
        // customAudio.
        assertTrue(custom.exists());
        assertTrue(state().getBoolean("customAudio"));
        act("removeAudio", "{}");
        assertFalse(state().getBoolean("customAudio"));

        act("importAudio", "{}");
        assertEquals("audio/*", pick(wav(3)).getType());
        assertTrue(state().getBoolean("customAudio"));
        act("removeAudio", "{}");
        act("importAudio", "{}");
        // 20 s, that is 160,000 frames, is over the import's length limit. The toast is shown and
        // no custom cue is set.
        pick(wav(20));
        assertEquals("בחר קובץ שמע תקין באורך עד 15 שניות.", ShadowToast.getTextOfLatestToast());
        assertFalse(state().getBoolean("customAudio"));

        act("start", "{\"countdownEnabled\":false}");
        // With a program running, recording is refused with a toast.
        act("recordAudio", "{}");
        assertEquals("כדי להקליט, השהה את הכתיבה.", ShadowToast.getTextOfLatestToast());
    }
}
