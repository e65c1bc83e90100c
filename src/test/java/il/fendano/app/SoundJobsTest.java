package il.fendano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Vibrator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

/** The device's part: every clip the app opens gets media info (300 ms), and each one started is recorded by name. */
public class SoundJobsTest extends AppHarness {
    private final List<String> opened = new ArrayList<>();
    private final Map<DataSource, String> names = new HashMap<>();
    private final List<String> failing = new ArrayList<>();

    @Before
    public void mediaInfo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : activity.getAssets().list("audio")) {
            try (AssetFileDescriptor fd = activity.getAssets().openFd("audio/" + name)) {
                names.put(DataSource.toDataSource("asset@" + fd.getStartOffset()), name);
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = names.getOrDefault(source, "custom");
            opened.add(name);
            if (failing.contains(name)) return null;
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        quiet();
    }

    private List<String> played(Runnable step) {
        opened.clear();
        step.run();
        wait(1_500);
        return new ArrayList<>(opened);
    }

    @Test
    public void testAlertFollowsTheAlertModeAndVolume() throws Exception {
        assertEquals(List.of("line.mp3"), played(() -> act("testAlert", "{}")));
        Files.write(new File(activity.getFilesDir(), "custom-line.m4a").toPath(), new byte[]{1});
        assertEquals(List.of("custom"), played(() -> act("testAlert", "{}")));
        act("settings", "{\"alert\":\"beep\"}");
        assertEquals(List.of(), played(() -> act("testAlert", "{}")));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        act("settings", "{\"alert\":\"silent\"}");
        assertEquals("a forced cue still sounds", List.of("custom"), played(() -> act("testAlert", "{}")));
        act("settings", "{\"alert\":\"voice\",\"volume\":0}");
        assertEquals(List.of(), played(() -> act("testAlert", "{}")));
    }

    @Test
    public void minuteBellOnTestAndAtEachNewMinuteOfTheRow() {
        assertEquals(List.of("minute-bell.wav"), played(() -> act("testMinuteBell", "{}")));
        act("start", "{\"countdownEnabled\":false}");
        opened.clear();
        wait(61_000);
        assertTrue(opened.contains("minute-bell.wav"));
        act("settings", "{\"minuteBell\":false}");
        opened.clear();
        wait(60_000);
        assertFalse(opened.contains("minute-bell.wav"));
    }

    @Test
    public void cuesOfStartLineAndFinishPlayInTheQueuesOrder() {
        assertEquals(List.of("countdown.wav"), played(() -> act("start", "{\"page\":\"amud-1\",\"startLine\":1}")));
        opened.clear();
        wait(11_000);
        assertEquals(List.of("goodluck.mp3", "sanctify.mp3"), opened);
        assertEquals(List.of("marked.mp3", "sanctify.mp3"), played(() -> act("line", "{}")));
        assertEquals(List.of("finish.mp3"), played(() -> act("finish", "{}")));
    }

    @Test
    public void aClipThatFailsFallsBackToABeep() {
        failing.add("marked.mp3");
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
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        act("finish", "{}");
        assertEquals(350, shadowOf(vibrator).getMilliseconds());
        act("new", "{}");
        act("settings", "{\"vibration\":false}");
        act("start", "{\"countdownEnabled\":false,\"page\":\"amud-4\"}");
        wait(2_000);
        act("line", "{}");
        assertEquals(350, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void customLineCueRecordedImportedAndRemoved() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File custom = new File(activity.getFilesDir(), "custom-line.m4a");
        act("recordAudio", "{}");
        assertTrue(bridge.isRecording());
        Files.write(new File(activity.getFilesDir(), "recording-temp.m4a").toPath(), new byte[]{1, 2});
        wait(400);
        act("stopRecording", "{}");
        assertEquals("a take under 700 ms is kept out", "ההקלטה קצרה מדי. נסה שוב.", ShadowToast.getTextOfLatestToast());
        assertFalse(custom.exists());
        act("recordAudio", "{}");
        Files.write(new File(activity.getFilesDir(), "recording-temp.m4a").toPath(), new byte[]{1, 2});
        wait(2_000);
        act("stopRecording", "{}");
        assertTrue(custom.exists());
        assertTrue(state().getBoolean("customAudio"));
        act("removeAudio", "{}");
        assertFalse(state().getBoolean("customAudio"));

        File clip = File.createTempFile("clip", ".m4a");
        Files.write(clip.toPath(), new byte[]{3});
        String imported = new File(activity.getFilesDir(), "audio-import.tmp").getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(imported, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        act("importAudio", "{}");
        assertEquals("audio/*", pick(clip).getType());
        assertTrue(state().getBoolean("customAudio"));
        act("removeAudio", "{}");
        ShadowMediaMetadataRetriever.addMetadata(imported, MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
        act("importAudio", "{}");
        pick(clip);
        assertEquals("בחר קובץ שמע תקין באורך עד 15 שניות.", ShadowToast.getTextOfLatestToast());
        assertFalse(state().getBoolean("customAudio"));

        act("start", "{\"countdownEnabled\":false}");
        act("recordAudio", "{}");
        assertEquals("כדי להקליט, השהה את הכתיבה.", ShadowToast.getTextOfLatestToast());
    }
}
