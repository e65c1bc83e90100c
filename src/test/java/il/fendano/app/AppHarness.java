/*
 * Runs the app under Robolectric: bringUp builds and resumes MainActivity, starts WritingService
 * from the intent the activity sent, and takes the page bridge from the WebView. Tests then drive
 * the app through act, which always idles the main looper so posted work has finished, and read
 * results through state, which parses bridge.state() afresh each time. speechDevice, bluetooth and
 * media prepare the device side; say, advertise and pick feed it input; wait and until move time.
 * WritingService.instance is static, so tearDown clears it to keep tests apart.
 */
package il.fendano.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Brings the app up as Android would: the activity resumed, the service started for its intent; the page's part is played through the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected ActivityController<MainActivity> activityController;
    protected MainActivity activity;
    protected ServiceController<WritingService> serviceController;
    protected WritingService service;
    protected MainActivity.Bridge bridge;
    /** Samples of the microphone still to come loud. */
    protected volatile int loud;
    /** The clips that started, by name (audio/line.mp3, files/custom-line.m4a). */
    protected final List<String> sounded = new ArrayList<>();
    /** Clips by name that the media player can't open. */
    protected final List<String> failing = new ArrayList<>();

    @Before
    public void bringUp() {
        // setup() takes the activity through create, start and resume, so it has already asked for
        // its service by the time startService reads that request.
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        startService();
        // The bridge is the object the activity registered on its WebView under the name Fendano;
        // the cast fails if anything else is there.
        bridge = (MainActivity.Bridge) shadowOf((WebView) activity.web).getJavascriptInterface("Fendano");
    }

    /** Starts WritingService for the intent the activity sent, as Android would. */
    protected void startService() {
        // getNextStartedService consumes the recorded intent, so each start of the service needs a
        // fresh request from the activity.
        Intent sent = shadowOf(activity).getNextStartedService();
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        serviceController = Robolectric.buildService(WritingService.class, sent).create().startCommand(0, 1);
        service = serviceController.get();
        // Runs what those callbacks posted to the main looper.
        idle();
    }

    @After
    public void tearDown() {
        // Destroys only a live service; a test may already have destroyed it and cleared instance.
        if (WritingService.instance != null) serviceController.destroy();
        // instance outlives the test, so it is cleared on every path.
        WritingService.instance = null;
    }

    protected static void idle() {
        // Runs every task that is due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run. */
    protected static void wait(int millis) {
        // Advances the looper's clock and runs each task that falls due on the way: wait(600)
        // fires anything posted up to 600 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void act(String name, String args) {
        bridge.act(name, args);
        // Idling after the call makes the action's posted effects visible to the next state().
        idle();
    }

    /** A second argument form for building args without escaping. */
    protected void act(String name, JSONObject args) {
        act(name, args.toString());
    }

    /** Voice off, so the start needs no microphone. */
    protected void quiet() {
        act("voice", "{\"enabled\":false}");
    }

    /** Starts a program at once and closes its first row after the given time. */
    protected void writeRow(int millis) {
        act("start", "{\"countdownEnabled\":false}");
        wait(millis);
        act("line", "{}");
    }

    /** Ends the service as the system would and starts a new instance, as after the process died. */
    protected void restartService() {
        // The new instance gets a fresh intent and start id 2, and wait(1100) runs the tasks it
        // posts up to 1.1 s ahead before a test reads state.
        serviceController.destroy();
        WritingService.instance = null;
        serviceController = Robolectric.buildService(WritingService.class,
                new Intent(activity, WritingService.class)).create().startCommand(0, 2);
        service = serviceController.get();
        wait(1100);
    }

    /**
     * Answers the newest picker that the activity opened for a result with the given file, as the
     * system picker would (null when none is open). A WAV file's length, from its own header, is
     * what the media retriever knows of the imported copy.
     */
    protected Intent pick(File file) {
        ShadowActivity.IntentForResult picker;
        // Entries are consumed one by one, skipping those whose request code is negative, until a
        // picker started for a result is found or none is left.
        do picker = shadowOf(activity).getNextStartedActivityForResult();
        while (picker != null && picker.requestCode < 0);
        if (picker == null) return null;
        // Clears metadata from earlier picks, so a file that is not WAV leaves no duration behind
        // for the import.
        ShadowMediaMetadataRetriever.reset();
        try (AudioInputStream wav = AudioSystem.getAudioInputStream(file)) {
            // The duration is keyed on the app's temporary import path because the retriever is
            // asked about the copy, not the picked file; frames times 1000 over the frame rate
            // gives ms, so 88200 frames at 44100 Hz give 2000.
            ShadowMediaMetadataRetriever.addMetadata(new File(activity.getFilesDir(), "audio-import.tmp").getAbsolutePath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf((long) (wav.getFrameLength() * 1000 / wav.getFormat().getFrameRate())));
        } catch (Exception notWav) {
            // Other files have no length that the device knows.
        }
        // RESULT_OK with the file's URI as data is the answer the activity receives from a picker;
        // idle then runs the work it posted.
        shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        idle();
        // Returned so tests can check the picker's action and type.
        return picker.intent;
    }

    /**
     * The speech device: the installed models as sparse files of the exact sizes (the models stay
     * absent), and the microphone, loud while {@link #loud} lasts and silent otherwise, about in
     * real time.
     */
    protected void speechDevice() throws Exception {
        // Each SPEECH_FILES entry is read as a file name and then a byte length; setLength gives
        // the file that length without writing content.
        for (String[] model : VoiceEngine.SPEECH_FILES) {
            try (RandomAccessFile file = new RandomAccessFile(new File(activity.getFilesDir(), model[0]), "rw")) {
                file.setLength(Long.parseLong(model[1]));
            }
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                // Sleeping 2 ms per read keeps the reader from running flat out.
                try { Thread.sleep(2); } catch (InterruptedException ignored) { }
                // While loud is positive the whole buffer is 9000, else zeros; loud then drops by
                // the buffer size, so say's 8192 samples last two reads of 4096.
                Arrays.fill(audio, offset, offset + size, (short) (loud > 0 ? 9000 : 0));
                if (loud > 0) loud -= size;
                // Always reports the full size as read, so the recorder never sees a short read or
                // an error.
                return size;
            }
        });
    }

    /** Runs the main looper, in real time, until the condition holds (5 s at most). */
    protected void until(String what, BooleanSupplier condition) {
        // 500 rounds of a 10 ms real sleep and an idle give the 5 s limit; real sleeping lets work
        // on other threads advance between looper runs.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
            idle();
        }
        // The condition is checked once more after the loop, and the failure message carries the
        // voice phase, status and feedback to show where recognition stood.
        Assert.assertTrue(what + " " + state().optString("voicePhase") + " " + state().optString("voiceStatus") + " " + state().optString("voiceFeedback"), condition.getAsBoolean());
    }

    /** Speaks to the app: the speech stand-in hears the text in one loud stretch of the microphone. */
    protected void say(String text) throws Exception {
        // heard.txt holds the text the speech side will report, so it must be written before the
        // microphone goes loud.
        Files.writeString(new File(activity.getFilesDir(), "heard.txt").toPath(), text);
        // Taken first so until waits for voiceResultAt to change, meaning a result for this speech
        // whatever its text.
        long before = state().optLong("voiceResultAt");
        // The microphone's frame clock catches up with the looper's clock before the speech.
        Thread.sleep(600);
        loud = 8192;
        until("a result for " + text, () -> state().optLong("voiceResultAt") != before);
    }

    /** The device has Bluetooth LE, and its adapter is on. */
    protected void bluetooth() {
        // Without the LE feature and an enabled adapter the app's scanner would have nothing to
        // register with, and advertise would reach no callbacks.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    /** A nearby device advertises: its scan record reaches every registered scan callback. */
    protected void advertise(String address, byte[] record) throws Exception {
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // parseFromBytes is a static method invoked by reflection with a null receiver, turning
        // the raw bytes into the record a scan delivers.
        ScanRecord scanRecord = (ScanRecord) ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class).invoke(null, record);
        // -58 is passed as the signal strength and the timestamp is the current elapsed-realtime
        // clock, so the result reads as just received.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), scanRecord, -58, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES; every registered callback
            // gets the same result.
            callback.onScanResult(1, result);
        }
        idle();
    }

    /** The device's media: each clip the app opens plays for 300 ms, and each one that starts playing is noted in {@link #sounded}. */
    protected void media() throws Exception {
        Map<DataSource, String> names = new HashMap<>();
        // Asset clips reach the player as file descriptors, so each is named by its offset and
        // recognised by where it sits.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Maps each audio asset's offset name back to its readable name, such as audio/line.mp3.
        for (String name : activity.getAssets().list("audio")) {
            try (AssetFileDescriptor fd = activity.getAssets().openFd("audio/" + name)) {
                names.put(DataSource.toDataSource("asset@" + fd.getStartOffset()), "audio/" + name);
            }
        }
        // The custom clip is opened by path, so it is keyed by its absolute path in the files
        // directory.
        names.put(DataSource.toDataSource(new File(activity.getFilesDir(), "custom-line.m4a").getAbsolutePath()), "files/custom-line.m4a");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = names.get(source);
            // A null answer makes the clip fail to open, both for listed failing clips and for any
            // source not in names.
            if (name == null || failing.contains(name)) return null;
            // Each clip lasts 300 ms with no preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(300, 0);
            // Robolectric may run an event at the clip's first millisecond twice: one note a clip.
            boolean[] begun = {false};
            // An event at 1 ms fires only once playback has begun, so a clip is noted on starting,
            // not on opening or preparing.
            info.scheduleEventAtOffset(1, (player, shadow) -> {
                if (!begun[0]) sounded.add(name);
                begun[0] = true;
            });
            return info;
        });
    }

    protected JSONObject session() {
        try {
            return state().getJSONObject("session");
        } catch (Exception e) {
            // JSON failures become AssertionError, so helpers fail the test without declaring
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    protected int rows() {
        // Expects the session to hold a rows array and counts its entries.
        return session().optJSONArray("rows").length();
    }

    protected JSONObject state() {
        try {
            // Each call parses a fresh copy, so objects read earlier do not update.
            return new JSONObject(bridge.state());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
