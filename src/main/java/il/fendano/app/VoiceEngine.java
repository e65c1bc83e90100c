/*
 * Runs on-device spoken-command recognition. Model files are copied from assets into app storage
 * and checked by length and SHA-256, then loaded into a native recognizer whose handle is kept in
 * context. A single microphone thread reads 16 kHz mono PCM in 512-sample windows and scores each
 * window with a native voice-activity detector. SpeechDetector turns the windows into phrases, and
 * a single decoder thread decodes each phrase, posting the result to the main thread for the
 * service. Sessions are tied to generation, which start and stop bump, and in-flight work is tied
 * to modeEpoch, which mode changes bump. nativeLock serializes every use and release of the native
 * handle.
 */
package il.fendano.app;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTimestamp;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * listener must be a ServiceHolder, because reportPhase and the delivery helpers cast it to reach
 * the service and lock on it. Callers drive the engine with start, stop, preview, test and close;
 * every other thread is owned by the engine.
 */
public final class VoiceEngine {
    /**
     * Each row holds an asset name, its expected byte length as a decimal string (parsed with
     * Long.parseLong), and a lowercase hex SHA-256. loadModels materializes the rows in this
     * order. capture also opens the last file by its literal name, so renaming it means changing
     * both places.
     */
    static final String[][] SPEECH_FILES = {
        {"zipformer-he-encoder.int8.onnx", "70478964", "6c6febcb74a09435315a1d872a6539f6e7fc2c333533f14c74edc0e85c49ffcd"},
        {"zipformer-he-decoder.int8.onnx", "1049105", "feb03e7c8aa761593a9284a6fa1e91259be3702de75f630062256c1a59c5a906"},
        {"zipformer-he-joiner.int8.onnx", "771805", "1d2c6d8e6dabc5eb52de52e95718e9bdfbffbfe7ead3808fb5ffd74e83bd9cae"},
        {"zipformer-he-tokens.txt", "17086", "e4ebb5e72a6aeef47437a55fa2308ebbedb7c51c557de7a89bf965c23ea9af4a"},
        {"ggml-silero-v6.2.0.bin", "885098", "2aa269b785eeb53a82983a20501ddf7c1d9c48e33ab63a41391ac6c9f7fb6987"}
    };
    /**
     * Deleted from the files directory at the start of every model load that runs while context is
     * 0. The result of delete is ignored, so a missing file is not an error.
     */
    static final String[] RETIRED_FILES = {"ggml-base-q8_0.bin", "ggml-small-q5_1.bin"};
    private final Context app;
    private final ServiceListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs model loading, every decode and the final native release in submission order. Because
     * there is one thread, one decode blocks the next until its result is handed to the main
     * thread.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * Runs the capture loop and whenStopped callbacks on one thread, so a callback queued behind a
     * capture task waits until that task has returned.
     */
    private final ExecutorService microphone = Executors.newSingleThreadExecutor(
            new EngineThreadFactory());
    /**
     * Wraps the decoder. activeCount is always read under this object's monitor to learn whether a
     * decode is in flight, and tryExecute may refuse work, which leads to a queue_full report.
     */
    private final BoundedExecutor queue = new BoundedExecutor(decoder);
    /**
     * Intervals of spoken announcements. Capture compares frame times against them, and the decode
     * path uses them for its playback and echo checks.
     */
    private final SlidingLog playback = new SlidingLog();
    /**
     * Written by callers on other threads and read by the capture loop on each window, hence
     * volatile.
     */
    private volatile boolean listening, closed, testRequested, preview;
    private volatile boolean confirmationExpected;
    /**
     * Kept in 1..100. With the default of 65, the capture loop sets the speech threshold to 0.82 −
     * 65 × 0.0042 = 0.547 and the silence threshold to max(0.20, 0.347) = 0.347.
     */
    private volatile int sensitivity = 65;
    /**
     * Native recognizer handle. 0 means nothing is loaded. It is written only under nativeLock,
     * set by loadModels and cleared by releaseNative.
     */
    private volatile long context;
    /**
     * Incremented by each start and stop. A session keeps the value it started with, and
     * valid(current) turns false once this moves on, ending that session's loops and dropping its
     * reports.
     */
    private volatile int generation;
    /**
     * Incremented whenever in-flight recognition must be discarded: a preview toggle, a test
     * cancel, stop, a capture failure, or the microphone being silenced. Each decode carries the
     * epoch of its frame and is dropped if the value has changed.
     */
    private volatile int modeEpoch;
    /**
     * Long.MAX_VALUE while no capture has opened, so the bell stays blocked. The capture loop
     * pushes it to now + 400 ms on any voice activity, confirmation overlap or silencing.
     */
    private volatile long minuteCueReadyAfter = Long.MAX_VALUE;
    private final Object nativeLock = new Object();
    /**
     * provisional is the last early latch claimed for decoding; abortDecode and the capture
     * cleanup cancel it. activeEarly is the latch of the decode currently inside prepareDecode or
     * transcribe, so abortCancelledEarly can stop that native decode.
     */
    private volatile DeliveryLatch provisional, activeEarly;
    /**
     * Passed to ScoAudioRouter when capture opens and at each route check. A change therefore
     * applies at the next open, or when the once-a-second route check sees a different best device
     * and forces a reopen.
     */
    private volatile boolean headsetMic = true;

    public VoiceEngine(Context application, ServiceListener serviceListener) {
        app = application;
        listener = serviceListener;
    }

    /**
     * True only while a session is listening, no decode is queued or running, and at least 400 ms
     * have passed since the last activity mark. For example, speech ending at t = 10,000 ms allows
     * the bell from 10,400 ms, provided the decoder queue is empty by then.
     */
    public boolean readyForMinuteBell() {
        if (listening && !closed) {
            int pending;
            synchronized (queue) {
                pending = queue.activeCount;
            }
            if (pending == 0 && SystemClock.elapsedRealtime() >= minuteCueReadyAfter) return true;
        }
        return false;
    }

    public void sensitivity(int value) {
        // Clamps the value: 0 becomes 1 and 150 becomes 100. The capture loop clamps it again when
        // computing thresholds.
        sensitivity = Math.max(1, Math.min(100, value));
    }

    public void headsetMic(boolean preferHeadset) {
        headsetMic = preferHeadset;
    }

    public void confirmation(boolean expected) {
        confirmationExpected = expected;
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it bumps the epoch and aborts the native
     * decode, so any phrase recorded or decoded under the old mode is discarded instead of
     * delivered.
     */
    public synchronized void preview(boolean enabled) {
        if (preview == enabled) return;
        preview = enabled;
        modeEpoch++;
        abortDecode();
    }

    /**
     * Only raises a flag. The capture loop consumes it at the next full window, resets the
     * detector and VAD, and enters the test countdown.
     */
    public void test() {
        testRequested = true;
    }

    /**
     * Bumping the epoch makes the capture loop reset the detector on its next window, which clears
     * an ongoing test, and drops any decode started under the test.
     */
    public synchronized void cancelTest() {
        testRequested = false;
        modeEpoch++;
        abortDecode();
    }

    /**
     * Returns at once if already listening or closed. On the first start the model load is queued
     * on the decoder thread. Once context is loaded, later starts skip straight to launching
     * capture under the new generation.
     */
    public synchronized void start() {
        if (listening || closed) return;
        listening = true;
        minuteCueReadyAfter = Long.MAX_VALUE;
        int current = ++generation;
        report(current, "loading", context == 0
                ? "טוען זיהוי קולי מקומי…"
                : "מחבר מחדש את המיקרופון…");
        if (context != 0) {
            launchCapture(current);
            return;
        }
        decoder.execute(new EngineStateTask(this, current, 0));
    }

    /**
     * Static entry point used by the task classes to run the load for a given generation.
     */
    static void loadModelsAndStart(VoiceEngine engine, int current) {
        engine.loadModels(current);
    }

    /**
     * Runs on the decoder thread. Any Throwable, including a bad length string or a native link
     * error, becomes an error report that ends listening, but only if no stop or start has
     * replaced this generation. context is published together with applyPrompt under nativeLock,
     * so a concurrent prompt call cannot set the prompt between them and be lost.
     */
    private void loadModels(int current) {
            try {
                if (context == 0) {
                    for (String stale : RETIRED_FILES) new File(app.getFilesDir(), stale).delete();
                    for (String[] file : SPEECH_FILES) materialize(file[0], Long.parseLong(file[1]), file[2], current);
                    report(current, "loading", "טוען זיהוי קולי מקומי…");
                    long loaded = load(app.getFilesDir().getAbsolutePath());
                    if (loaded == 0) throw new IOException("model load");
                    synchronized (nativeLock) {
                        context = loaded;
                        applyPrompt();
                    }
                }
                // Validity is checked again because copying and loading can take long, and a stop
                // during that time must not open the microphone.
                if (valid(current)) launchCapture(current);
            } catch (Throwable ignored) {
                if (generation == current) {
                    listening = false;
                    report(current, "error", "הזיהוי לא נטען. לחץ על בדיקת מיקרופון כדי לנסות שוב.");
                }
            }
    }

    /**
     * Synchronized with stop and start, so the validity check and the queueing cannot interleave
     * with a generation change.
     */
    private synchronized void launchCapture(int current) {
        if (valid(current)) microphone.execute(new EngineStateTask(this, current, 1));
    }

    /**
     * Static entry point used by the task classes to run the capture loop with recovery on the
     * microphone thread.
     */
    static void launchCaptureTask(VoiceEngine engine, int current) {
        engine.captureWithRecovery(current);
    }

    private synchronized void invalidateCapture(int current) {
        // Only the session that is still current bumps the epoch and aborts decoding.
        if (!valid(current)) return;
        modeEpoch++;
        abortDecode();
    }

    /**
     * Retries capture until the session is invalid. Backoff doubles from 250 ms: failures
     * 0,1,2,3,4 give 250, 500, 1000, 2000 and 4000 ms, and later failures stay at 4000 ms. A
     * missing permission (SecurityException) ends listening with no retry.
     */
    private void captureWithRecovery(int current) {
        int failures = 0;
        while (valid(current)) {
            long attemptStart = SystemClock.elapsedRealtime();
            try {
                capture(current);
                return; // capture returns only after `valid(current)` becomes false
            } catch (SecurityException denied) {
                if (!valid(current)) return;
                listening = false;
                report(current, "error", "אין גישה למיקרופון. אפשר הרשאה בהגדרות המכשיר וחזור לאפליקציה.");
                return;
            } catch (Throwable recoverable) {
                if (!valid(current)) return;
                // Bumping the epoch discards any decode or early delivery left from the failed
                // attempt.
                invalidateCapture(current);
                // An attempt that ran for more than 5 s starts the backoff over.
                if (SystemClock.elapsedRealtime() - attemptStart > 5_000L) failures = 0;
                long delay = Math.min(4_000L, 250L << Math.min(failures++, 4));
                report(current, "reconnecting", "מחדש את ההאזנה… התוכנית והטיימר ממשיכים כרגיל");
                long until = SystemClock.elapsedRealtime() + delay;
                while (valid(current) && SystemClock.elapsedRealtime() < until) SystemClock.sleep(25);
            }
        }
    }

    /**
     * Opens the VAD, the audio route and the recorder, then loops over 512-sample windows (32 ms
     * at 16 kHz). Every hardware or detector problem is thrown as an exception, so
     * captureWithRecovery reopens everything. A normal return only happens once the session is no
     * longer valid, and the finally block releases every resource in both cases.
     */
    private void capture(int current) throws IOException {
        long vad = 0;
        boolean vadReady = false;
        android.media.AudioRecord record = null;
        ScoAudioRouter router = null;
        try {
            try {
                // Audio priority reduces dropped reads; failing to set it is ignored.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            } catch (Exception ignored) {
            }
            vad = vadLoad(new File(app.getFilesDir(), "ggml-silero-v6.2.0.bin").getAbsolutePath());
            vadReady = vad != 0;
            if (!vadReady) throw new IOException("speech detector");
            if (!valid(current)) return;
            // The recorder buffer is the platform minimum, but at least 4096 bytes.
            int minimum = android.media.AudioRecord.getMinBufferSize(16_000,
                    android.media.AudioFormat.CHANNEL_IN_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT);
            router = ScoAudioRouter.open(app, headsetMic);
            if (!valid(current)) return;
            int source = android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION;
            record = new android.media.AudioRecord(source, 16_000,
                    android.media.AudioFormat.CHANNEL_IN_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 4096));
            if (record.getState() != android.media.AudioRecord.STATE_INITIALIZED) {
                throw new IOException("microphone init");
            }
            if (router.device != null) {
                try { record.setPreferredDevice(router.device); } catch (Exception ignored) {}
            }
            if (!valid(current)) return;
            record.startRecording();
            if (record.getRecordingState() != android.media.AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("microphone start");
            }
            // With a preferred device, polls the routed device every 20 ms for up to 400 ms. If
            // the stream landed on an input whose codeRank is 0 or less, it is rebuilt on the
            // voice-communication source. An unknown route or an exception keeps the current
            // recorder.
            if (router.device != null) {
                boolean reopen;
                try {
                    AudioDeviceInfo actual = null;
                    long deadline = SystemClock.elapsedRealtime() + 400;
                    while (SystemClock.elapsedRealtime() < deadline) {
                        actual = record.getRoutedDevice();
                        if (actual != null) break;
                        SystemClock.sleep(20);
                    }
                    // Recording that did not land on a headset input is reopened on the
                    // voice-communication source.
                    reopen = actual != null && JournalCodec.codeRank(actual.getType()) <= 0;
                } catch (Exception ignored) {
                    reopen = false;
                }
                if (reopen) {
                    try {
                        record.stop();
                    } catch (Exception ignored) {
                    }
                    record.release();
                    record = null;
                    source = android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                    record = new android.media.AudioRecord(source, 16_000,
                            android.media.AudioFormat.CHANNEL_IN_MONO,
                            android.media.AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 4096));
                    if (record.getState() != android.media.AudioRecord.STATE_INITIALIZED) {
                        throw new IOException("microphone init");
                    }
                    android.media.AudioDeviceInfo invoked = router.device;
                    if (invoked != null) {
                        try { record.setPreferredDevice(invoked); } catch (Exception ignored) {}
                    }
                    record.startRecording();
                    if (record.getRecordingState() != android.media.AudioRecord.RECORDSTATE_RECORDING) {
                        throw new IOException("microphone start");
                    }
                }
            }
            // Suffix for the listening status: empty without a routed device or when codeRank is
            // 0, otherwise one of two headset labels chosen by isPacedCode.
            String warning = router.device == null ? "" :
                    " · " + (JournalCodec.codeRank(router.deviceType) == 0 ? ""
                            : JournalCodec.isPacedCode(router.deviceType) ? "מיקרופון אוזניות Bluetooth"
                            : "מיקרופון האוזניות");
            long lastRouteVerification = SystemClock.elapsedRealtime();
            // The first bell is held back 400 ms after the recorder starts.
            minuteCueReadyAfter = SystemClock.elapsedRealtime() + 400;
            short[] window = new short[512];
            SpeechDetector detector = new SpeechDetector();
            AudioTimestamp stamp = new AudioTimestamp();
            String phase = "";
            int observedEpoch = modeEpoch;
            // Reset after every non-empty read. Zero-length reads for over 2 s throw, so a silent
            // hardware stall becomes a reconnect instead of a hang.
            long stalledSince = SystemClock.elapsedRealtime();
            long frames = 0, offset = 0;
            long lastDisplay = 0;
            long displayMilliseconds = 0;
            boolean driftAnchored = false, resetVad = true;
            while (valid(current)) {
                int filled = 0;
                // Partial reads are accumulated until the window is full, because the VAD is
                // always given a whole window.
                while (filled < window.length && valid(current)) {
                    int read = record.read(window, filled, window.length - filled,
                            android.media.AudioRecord.READ_BLOCKING);
                    if (read < 0) throw new IOException("microphone read: " + read);
                    if (read == 0) {
                        if (SystemClock.elapsedRealtime() - stalledSince > 2_000) {
                            throw new IOException("microphone stalled");
                        }
                        SystemClock.sleep(8);
                        continue;
                    }
                    filled += read;
                    stalledSince = SystemClock.elapsedRealtime();
                }
                if (!valid(current)) break;
                long now = SystemClock.elapsedRealtime();
                // Once a second, compares the best available input with the one chosen at open.
                // Any difference, including a device appearing or disappearing, throws so recovery
                // reopens on the new route.
                if (now - lastRouteVerification >= 1_000) {
                    android.media.AudioDeviceInfo best = ScoAudioRouter.findBestDevice(app, headsetMic);
                    int observed = best == null ? android.media.AudioDeviceInfo.TYPE_UNKNOWN
                            : best.getType();
                    if (observed != router.deviceType) throw new IOException("audio route changed");
                    lastRouteVerification = now;
                }
                // Maps frame count to boot time. Each frame is 62,500 ns at 16 kHz, and offset is
                // the boot time of frame 0. For example, a timestamp of frame 16,000 at 10 s gives
                // offset = 10 s − 1 s = 9 s, so frame 32,000 maps to 11 s.
                boolean approximate = true;
                try {
                    if (record.getTimestamp(stamp, AudioTimestamp.TIMEBASE_BOOTTIME)
                            == AudioRecord.SUCCESS) approximate = false;
                } catch (Exception ignored) {
                }
                long streamFrames = stamp.framePosition;
                long streamTime = stamp.nanoTime;
                frames += filled;
                long nowNanos = now * 1_000_000L;
                if (!approximate && streamTime > 0 && streamFrames >= 0) {
                    long predictedTime = (frames - streamFrames) * 62_500L + streamTime;
                    // Accept the hardware timestamp only if it places this frame at most
                    // 32 ms ahead of the clock and less than 2 s behind it.
                    if (predictedTime >= 0
                            && predictedTime <= nowNanos + 32_000_000L
                            && nowNanos - predictedTime < 2_000_000_000L) {
                        offset = streamTime - streamFrames * 62_500L;
                        driftAnchored = true;
                    }
                }
                // Without an accepted hardware timestamp, the first window anchors the clock on
                // elapsedRealtime. Later windows keep this offset until a timestamp passes the
                // bounds check.
                if (!driftAnchored) {
                    offset = nowNanos - frames * 62_500L;
                    driftAnchored = true;
                }
                long frameNanos = 62_500L * frames;
                long calculatedTime = (frameNanos + offset) / 1_000_000L;
                if (now - calculatedTime > 2_000) {
                    // A stale timestamp never lets the frame clock fall more than 2 s behind.
                    calculatedTime = now;
                    offset = nowNanos - frameNanos;
                }
                // displayMilliseconds never decreases and never runs ahead of elapsedRealtime, so
                // phrase times stay ordered even when the anchor jumps.
                displayMilliseconds = Math.max(displayMilliseconds, Math.min(now, calculatedTime));
                // Every 100 ms, RMS level in dBFS is mapped linearly from −80..−25 dB onto 0..100.
                // RMS 0.01 is −40 dB, giving 40 / 55 × 100 = 72. Digital silence gives −100 and is
                // clamped to 0.
                if (now - lastDisplay >= 100) {
                    double sum = 0.0;
                    for (int value = 0; value < filled; value++) {
                        double signal = window[value] / 32768.0;
                        sum = signal * signal + sum;
                    }
                    int level = (int) Math.max(0.0, Math.min(100.0,
                            (20 * Math.log10(Math.sqrt(sum / filled) + 1e-9)
                                    + 80) / 55 * 100));
                    // Posted to the main thread and checked again there, so a level from a stopped
                    // session is not shown.
                    main.post(() -> {
                        if (valid(current)) {
                            synchronized (((ServiceHolder) listener).service) {
                                ((ServiceHolder) listener).service.micLevel = level;
                            }
                        }
                    });
                    lastDisplay = now;
                }
                // A mode change restarts phrase detection and the VAD state, so no phrase spans
                // two modes.
                if (observedEpoch != modeEpoch) {
                    detector.reset();
                    observedEpoch = modeEpoch;
                    resetVad = true;
                }
                // From API 29, a silenced client skips each window entirely, keeping the bell
                // blocked. Only the first silenced window invalidates in-flight work and reports.
                // Once audio returns, the phase differs from "silenced" and the normal status is
                // reported again.
                if (Build.VERSION.SDK_INT >= 29) {
                    AudioRecordingConfiguration audioConfiguration =
                            record.getActiveRecordingConfiguration();
                    if (audioConfiguration != null && audioConfiguration.isClientSilenced()) {
                        detector.reset();
                        abortCancelledEarly();
                        minuteCueReadyAfter = now + 400;
                        if (!phase.equals("silenced")) {
                            invalidateCapture(current);
                            observedEpoch = modeEpoch;
                            phase = "silenced";
                            report(current, phase, "המיקרופון בשימוש באפליקציה אחרת או מושתק. ההאזנה תחזור כשהוא יתפנה; התוכנית נשארת פתוחה.");
                        }
                        resetVad = true;
                        continue;
                    }
                }

                // Epoch snapshot for this window. Decodes launched from it carry this value and
                // are dropped if it changes.
                int epochAtFrame = observedEpoch;
                // Window length in whole milliseconds: (512 + 15) / 16 = 32.
                long frameMilliseconds = (filled + 15) / 16;
                boolean confirming;
                synchronized (playback) {
                    // This frame overlaps the announcement that is currently playing.
                    confirming = displayMilliseconds > playback.currentStart
                            && displayMilliseconds - frameMilliseconds < playback.currentEnd;
                }
                if (confirming) {
                    minuteCueReadyAfter = now + 400;
                }
                // A pending test request is consumed here. The countdown starts from a fresh
                // detector, VAD and an aborted early decode.
                if (testRequested) {
                    testRequested = false;
                    detector.reset();
                    detector.testing = true;
                    detector.startTime = -1;
                    abortCancelledEarly();
                    resetVad = true;
                }
                // The detector flags the end of a phrase once, and the VAD is reset before the
                // next window is scored.
                boolean endPending = detector.endPending;
                detector.endPending = false;
                if (resetVad || endPending) {
                    vadReset(vad);
                    resetVad = false;
                }
                float probability = vadProcess(vad, window);
                // The native detector signals failure with a negative probability, which goes
                // through the reconnect path.
                if (probability < 0) throw new IOException("speech detector frame");
                // Higher sensitivity lowers both thresholds. At 100, speech is 0.40 and silence
                // max(0.20, 0.20) = 0.20. At 1, speech is 0.8158 and silence 0.6158.
                detector.speechThreshold = 0.82f - Math.max(1, Math.min(100, sensitivity)) * 0.0042f;
                detector.silenceThreshold = Math.max(0.20f,
                        detector.speechThreshold - 0.20f);
                // Snapshot delivery mode and confirmation expectation with this frame.
                boolean previewing = preview;
                boolean expectingConfirmation = confirmationExpected;
                SpeechChunk chunk = detector.feed(window, filled, displayMilliseconds, probability);
                abortCancelledEarly();
                // detector.pending is an early latch for a phrase still being spoken. It is
                // cancelled when its span overlaps a recorded playback interval.
                DeliveryLatch earlyDelivery = detector.pending;
                if (earlyDelivery != null) {
                    boolean abortEarly;
                    synchronized (earlyDelivery) {
                        abortEarly = earlyDelivery.cancelled || earlyDelivery.claimed;
                    }
                    // An early decode that overlaps playback is dropped.
                    if (!abortEarly && duringPlayback(earlyDelivery.startOffset, displayMilliseconds)) {
                        earlyDelivery.cancel();
                    }
                }
                // An early latch is decoded only when no decode is active. It is claimed under its
                // own monitor so it is claimed once, and provisional is set before queueing so
                // abortDecode can reach it. If the queue is busy again or refuses the task, the
                // latch is cancelled.
                if (earlyDelivery != null) {
                    boolean submitPredecessor;
                    synchronized (earlyDelivery) {
                        submitPredecessor = !earlyDelivery.cancelled && !earlyDelivery.claimed;
                    }
                    if (submitPredecessor) {
                        int pending;
                        synchronized (queue) {
                            pending = queue.activeCount;
                        }
                        submitPredecessor = pending == 0;
                    }
                    if (submitPredecessor) {
                        synchronized (earlyDelivery) {
                            if (!(earlyDelivery.claimed || earlyDelivery.cancelled || earlyDelivery.delivered)) {
                                earlyDelivery.claimed = true;
                            } else {
                                submitPredecessor = false;
                            }
                        }
                        if (submitPredecessor) {
                            provisional = earlyDelivery;
                            DeliveryLatch predecessor = earlyDelivery;
                            Runnable early = () -> decode(predecessor.samples, predecessor.startOffset,
                                    predecessor.testing || previewing, current, epochAtFrame,
                                    predecessor, expectingConfirmation);
                            boolean queued;
                            synchronized (queue) {
                                // activeCount is rechecked under the queue lock because another
                                // decode may have started since the earlier read.
                                queued = queue.activeCount == 0 && queue.tryExecute(early);
                            }
                            if (!queued) {
                                earlyDelivery.cancel();
                            }
                        }
                    }
                }
                // Any activity, or a probability of at least 0.35 even below the speech threshold,
                // pushes the bell back 400 ms.
                if (chunk != null || detector.capturing || detector.testing || detector.finished
                        || probability >= 0.35f) {
                    minuteCueReadyAfter = now + 400;
                }
                // The phase is chosen in priority order: test countdown, speech, recovering, then
                // decoding, confirming or listening. The countdown is (79,999 − speechLength) /
                // 16,000 seconds, at least 1. speechLength 0 gives 4, and 48,000 samples gives 1.
                String nextPhase;
                if (detector.testing) {
                    nextPhase = "test" + (detector.testing ? Math.max(1,
                            (79_999 - detector.speechLength) / 16_000) : 0);
                } else if (detector.capturing || detector.testing) {
                    nextPhase = "speech";
                } else if (detector.finished) {
                    nextPhase = "recovering";
                } else {
                    int pending;
                    synchronized (queue) {
                        pending = queue.activeCount;
                    }
                    nextPhase = pending > 0 ? "decoding"
                            : confirming ? "confirming"
                            : "listening";
                }
                // Reports only when the phase string changes. Because the test phase string
                // includes the countdown, each second of it is reported under the phase "test".
                if (!phase.equals(nextPhase)) {
                    String displayedText = nextPhase.startsWith("test")
                            ? "אמור עכשיו: סיימתי שורה · " + (detector.testing
                            ? Math.max(1, (79_999 - detector.speechLength) / 16_000) : 0)
                            : nextPhase.equals("speech") ? "שומע דיבור…"
                            : nextPhase.equals("decoding") ? "מזהה פקודה · ממשיך להקשיב"
                            : nextPhase.equals("recovering") ? "ממתין להפסקה בדיבור וממשיך להאזין…"
                            : nextPhase.equals("confirming") ? "משמיע הודעה · מקשיב לאמירת לשם קדושת השם"
                            : "מקשיב לפקודה" + warning;
                    report(current, nextPhase.startsWith("test") ? "test" : nextPhase, displayedText);
                }
                if (chunk == null) {
                    phase = nextPhase;
                    continue;
                }
                // Any early ticket is cancelled as well, so a decode waiting on it stops instead
                // of delivering.
                if (epochAtFrame != modeEpoch) {
                    // The mode changed while this phrase was being recorded.
                    if (chunk.ticket != null) chunk.ticket.cancel();
                    phase = nextPhase;
                    continue;
                }
                boolean testing = chunk.testing || previewing;
                // A chunk flagged full is never decoded; it is reported with empty text and
                // reason "too_long".
                if (chunk.full) {
                    main.post(new EngineActionTask(this, current, epochAtFrame, chunk, testing, 0));
                    phase = nextPhase;
                    continue;
                }
                report(current, "decoding", "מזהה פקודה · ממשיך להקשיב");
                phase = "decoding";
                // If an early decode already claimed this phrase, marking the ticket delivered and
                // notifying wakes the decode thread waiting for handover, and no second decode is
                // queued. If the ticket was cancelled, the full phrase is decoded normally below.
                DeliveryLatch ticket = chunk.ticket;
                if (ticket != null) {
                    boolean claimed;
                    synchronized (ticket) {
                        claimed = ticket.claimed;
                    }
                    if (claimed) {
                        // The early decode already owns this phrase; release it to deliver.
                        boolean handedOver = false;
                        synchronized (ticket) {
                            if (!ticket.cancelled) {
                                ticket.delivered = true;
                                ticket.notifyAll();
                                handedOver = true;
                            }
                        }
                        if (handedOver) continue;
                    }
                }
                long endTime = chunk.endTime;
                // The overlap test starts 416 ms after the phrase start. nameCount counts
                // sanctifications in overlapping announcements and is −1 when an overlapping
                // announcement has no text.
                long visibleStart = chunk.startTime + 416;
                boolean duringPlayback = duringPlayback(visibleStart, endTime);
                int nameCount = duringPlayback ? echoes(visibleStart, endTime) : 0;

                // A refused decode is not dropped silently: EngineActionTask with code 1 is posted
                // to the main thread instead.
                if (!queue.tryExecute(new EngineCallTask(this, chunk, testing, current,
                        epochAtFrame, expectingConfirmation, duringPlayback, nameCount))) {
                    main.post(new EngineActionTask(this, current, epochAtFrame, chunk, testing, 1));
                }
            }
        } finally {
            // Cleanup order matters: cancel an undelivered early result, stop a native decode of a
            // cancelled latch, invalidate the epoch, then free the VAD, stop and release the
            // recorder, and close the route.
            DeliveryLatch pending = provisional;
            if (pending != null && !pending.isDelivered()) pending.cancel();
            abortCancelledEarly();
            invalidateCapture(current);
            try {
                if (vadReady) vadFree(vad);
            } catch (Throwable ignored) {
            }
            if (record != null) {
                try {
                    record.stop();
                } catch (Exception ignored) {
                }
                try {
                    record.release();
                } catch (Exception ignored) {
                }
            }
            if (router != null) router.close();
        }
    }

    /**
     * Stops the native decode only when the decode in flight belongs to a latch that was
     * cancelled. Holding nativeLock keeps activeEarly and context consistent with a decode that is
     * being set up.
     */
    private void abortCancelledEarly() {
        synchronized (nativeLock) {
            DeliveryLatch early = activeEarly;
            if (early != null) {
                boolean cancelled;
                synchronized (early) {
                    cancelled = early.cancelled;
                }
                if (cancelled && context != 0) cancelDecode(context);
            }
        }
    }

    /**
     * A decode is current only while its session is valid, its epoch matches, and its early latch,
     * if any, is not cancelled.
     */
    private boolean decodeValid(int current, int epoch, DeliveryLatch early) {
        if (!valid(current) || epoch != modeEpoch) return false;
        if (early != null) {
            boolean cancelled;
            synchronized (early) {
                cancelled = early.cancelled;
            }
            if (cancelled) return false;
        }
        return true;
    }

    /**
     * Early-delivery form of decode: no playback overlap, and an echo count of 0.
     */
    private void decode(float[] samples, long startOffset, boolean forPreview, int current, int epoch,
            DeliveryLatch early, boolean confirmation) {
        decode(samples, startOffset, forPreview, current, epoch, early, confirmation, false, 0);
    }

    /**
     * Checks validity before and again under nativeLock, where activeEarly is set and
     * prepareDecode runs. transcribe runs outside the lock so abortDecode can call cancelDecode
     * while it works. The JSON result gives text, reason (default "unclear") and confidence. An
     * exception keeps the last reason reached, starting at "error", and the result is still
     * delivered.
     */
    private void decode(float[] samples, long startOffset, boolean forPreview, int current, int epoch,
            DeliveryLatch early, boolean confirmation, boolean playbackOverlap, int echoCount) {
        if (!decodeValid(current, epoch, early)) return;
        long startedAt = SystemClock.elapsedRealtime();
        String text = "";
        String reason = "error";
        try {
            long handle;
            long prepared;
            synchronized (nativeLock) {
                if (!decodeValid(current, epoch, early) || context == 0) return;
                handle = context;
                activeEarly = early;
                prepared = prepareDecode(handle);
            }
            JSONObject result = new JSONObject(transcribe(handle, samples, prepared, confirmation));
            text = result.optString("text");
            reason = result.optString("reason", "unclear");
            String command = CommandText.commandOf(text);
            // Required confidence: no command means no check; mixed text needs 0.55; an exact
            // phrase 0.75; a clean sanctify its minimum of 0.62; any other clean command the
            // larger of its minimum and CommandText.threshold; anything else the threshold alone.
            // A result only becomes low_confidence when its reason is "ok".
            double required;
            if (command.isEmpty()) {
                required = 0.0;
            } else if (CommandText.isMixed(text)) {
                required = 0.55;
            } else if (CommandText.isExactPhrase(CommandText.normalized(text))) {
                required = 0.75;
            } else if (command.equals("sanctify") && CommandText.leftover(text).isEmpty()
                    && !CommandText.isMixed(text) && !CommandText.commandOf(text).isEmpty()) {
                required = minimumConfidence(command);
            } else if (CommandText.leftover(text).isEmpty() && !CommandText.isMixed(text)
                    && !CommandText.commandOf(text).isEmpty()) {
                required = Math.max(minimumConfidence(command), CommandText.threshold(command));
            } else {
                required = CommandText.threshold(command);
            }
            if (reason.equals("ok") && required > 0.0 && result.optDouble("confidence", 0.0) < required) {
                reason = "low_confidence";
            }
            // Only a sanctification with more name invocations than the overlapping
            // playback can survive an overlap with playback.
            if (playbackOverlap && "ok".equals(reason)) {
                // For example, with echoCount 1 a result with two sanctifications stays "ok" and
                // one with one becomes "echo". An unknown announcement text (−1) always gives
                // "echo".
                if (!CommandText.commandOf(text).equals("sanctify")) {
                    reason = "playback";
                } else if (echoCount < 0 || JournalCodec.countSanctifications(text) <= echoCount) {
                    reason = "echo";
                } else {
                    reason = "ok";
                }
            }
        } catch (Throwable ignored) {
            // A failed decode is still delivered with the reason reached so far.
        } finally {
            synchronized (nativeLock) {
                activeEarly = null;
            }
        }
        long decodeMilliseconds = SystemClock.elapsedRealtime() - startedAt;
        // An early result waits up to 1.5 s for the capture thread to hand the phrase over,
        // looping on awaitDelivery. If it is still unsettled, cancelIfUndelivered runs. Without
        // delivery nothing is reported, and the full phrase is handled by the normal path.
        if (early != null) {
            try {
                long deadline = SystemClock.elapsedRealtime() + 1_500;
                boolean settled;
                do {
                    settled = !decodeValid(current, epoch, early) || early.awaitDelivery();
                } while (!settled && SystemClock.elapsedRealtime() <= deadline);
                if (!settled) early.cancelIfUndelivered();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                early.cancel();
            }
            if (!early.isDelivered()) return;
        }
        if (!decodeValid(current, epoch, early)) return;
        // deliverable lets the result be used at most once. deliverRecognition clears it
        // atomically, and the decode thread clears it after waiting, so a main-thread run arriving
        // late does nothing. Waiting here also keeps the decoder busy until delivery, so results
        // reach the service in order.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean deliverable = new AtomicBoolean(true);
        if (!main.post(new EngineJobTask(this, deliverable, current, epoch, early, text,
                startOffset, forPreview, reason, decodeMilliseconds, latch))) {
            return;
        }
        // Wait briefly for the main thread; a result that arrives later is dropped.
        try {
            long deadline = SystemClock.elapsedRealtime() + 1_500;
            while (decodeValid(current, epoch, early) && !latch.await(50L, TimeUnit.MILLISECONDS)
                    && SystemClock.elapsedRealtime() < deadline) {
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } finally {
            deliverable.set(false);
        }
    }

    /**
     * Per-command confidence floors. Unknown commands return 0.0, so on the clean-command path
     * CommandText.threshold alone decides.
     */
    private static double minimumConfidence(String command) {
        switch (command) {
            case "finish":
                return 0.75;
            case "resume":
            case "line":
            case "pause":
            case "cancel_finish":
                return 0.66;
            case "confirm_finish":
                return 0.85;
            case "mistake":
            case "mistake_clear":
                return 0.55;
            case "sanctify":
                return 0.62;
            default:
                return 0.0;
        }
    }

    /**
     * All status updates go through the main thread. reportPhase drops those from a closed engine
     * or a replaced generation.
     */
    private void report(int current, String phase, String status) {
        main.post(new GattEventTask(this, current, phase, status));
    }

    /**
     * Runs on the main thread under the service's monitor. Reconnecting and silenced clear the mic
     * level, confirmation state and feedback. Error also turns voiceWanted and diagnostic off,
     * records the message as the outcome and updates power. Every accepted report bumps revision
     * and refreshes the UI.
     */
    static void reportPhase(VoiceEngine engine, int current, String phase, String status) {
            if (engine.closed || engine.generation != current) return;
            WritingService service = ((ServiceHolder) engine.listener).service;
            synchronized (service) {
                service.voicePhase = phase;
                service.voiceStatus = status;
                if (phase.equals("reconnecting") || phase.equals("silenced")) {
                    service.micLevel = 0;
                    service.voiceControl.resetConfirmation();
                    service.clearVoiceFeedback();
                }
                if (phase.equals("listening") && service.voiceOutcome.equals("error")) {
                    service.clearVoiceFeedback();
                }
                if (phase.equals("error")) {
                    service.voiceWanted = false;
                    service.diagnostic = false;
                    service.micLevel = 0;
                    service.voiceOutcome = "error";
                    service.voiceFeedback = status;
                    service.voiceResultAt = System.currentTimeMillis();
                    service.updatePower();
                }
                service.revision++;
                service.refreshUi();
            }
    }

    /**
     * The callback is queued on the single microphone thread behind any running capture task. It
     * is never run if the engine is already closed.
     */
    public void whenStopped(Runnable callback) {
        synchronized (this) {
            if (!closed) microphone.execute(new DispatchTask(this, callback, 5));
        }
    }

    static void postToMain(VoiceEngine engine, Runnable callback) {
        engine.main.post(callback);
    }

    static Thread newMicrophoneThread(Runnable task) {
        return new Thread(task, "FendanoMicrophone");
    }

    /**
     * Reports an empty result with reason "too_long" only for the session and epoch that recorded
     * the chunk.
     */
    static void reportTooLong(VoiceEngine engine, int current, int epoch, SpeechChunk chunk, boolean testing) {
        if (engine.valid(current) && epoch == engine.modeEpoch) {
            ((ServiceHolder) engine.listener).service.recognized("", chunk.startTime, testing, "too_long", 0L);
        }
    }

    /**
     * Reports an empty result with reason "queue_full" only for the session and epoch that
     * recorded the chunk.
     */
    static void reportQueueFull(VoiceEngine engine, int current, int epoch, SpeechChunk chunk, boolean testing) {
        if (engine.valid(current) && epoch == engine.modeEpoch) {
            ((ServiceHolder) engine.listener).service.recognized("", chunk.startTime, testing, "queue_full", 0L);
        }
    }

    /**
     * Full-phrase decode with no early latch, so it never waits for a handover.
     */
    static void decodeCaptured(VoiceEngine engine, SpeechChunk chunk, boolean testing, int current, int epoch,
                               boolean confirmation, boolean playbackOverlap, int echoCount) {
        engine.decode(chunk.samples, chunk.startTime, testing, current, epoch, null, confirmation,
                playbackOverlap, echoCount);
    }

    /**
     * countDown sits in finally, so the decode thread stops waiting even if recognized throws.
     */
    static void deliverRecognition(VoiceEngine engine, AtomicBoolean deliverable, int current, int epoch,
                                   DeliveryLatch early, String recognizedText, long startOffset, boolean forPreview,
                                   String recognizedReason, long decodeMilliseconds, CountDownLatch latch) {
        try {
            if (deliverable.getAndSet(false) && engine.decodeValid(current, epoch, early)) {
                ((ServiceHolder) engine.listener).service.recognized(recognizedText, startOffset, forPreview,
                        recognizedReason, decodeMilliseconds);
            }
        } finally {
            latch.countDown();
        }
    }

    /**
     * Bumping both counters ends the capture loop at its next check and invalidates every queued
     * or running decode. abortDecode cuts a native decode short instead of waiting for it.
     */
    public synchronized void stop() {
        listening = false;
        testRequested = false;
        minuteCueReadyAfter = Long.MAX_VALUE;
        generation++;
        modeEpoch++;
        abortDecode();
    }

    /**
     * Does nothing after the first call. The microphone executor stops accepting work, and the
     * final decoder task is queued behind any pending decodes before that executor shuts down too.
     */
    public synchronized void close() {
        if (closed) return;
        stop();
        closed = true;
        microphone.shutdown();
        decoder.execute(new UiTask(this, 3));
        decoder.shutdown();
    }

    /**
     * context is zeroed under nativeLock before the handle is freed, so later abortDecode,
     * applyPrompt and decode calls see 0 and skip the native calls.
     */
    static void releaseNative(VoiceEngine engine) {
            synchronized (engine.nativeLock) {
                if (engine.context != 0) {
                    long handle = engine.context;
                    engine.context = 0;
                    free(handle);
                }
            }
    }

    /**
     * Cancels the claimed early latch, then any native decode currently running on the loaded
     * context.
     */
    private void abortDecode() {
        DeliveryLatch pending = provisional;
        if (pending != null) pending.cancel();
        synchronized (nativeLock) {
            if (context != 0) cancelDecode(context);
        }
    }

    /**
     * Stored even before a model is loaded. loadModels applies it as soon as context is set.
     */
    public void prompt(String lessonPrompt) {
        extraPrompt = lessonPrompt == null ? "" : lessonPrompt;
        synchronized (nativeLock) {
            applyPrompt();
        }
    }

    /**
     * Callers hold nativeLock. A missing native setPrompt is ignored, so the prompt stays unset.
     */
    private void applyPrompt() {
        if (context == 0) return;
        try {
            setPrompt(context, extraPrompt);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    private volatile String extraPrompt = "";

    /**
     * An interval with no text makes echoes return −1 for any phrase overlapping it, so an
     * overlapping sanctification is rejected as an echo.
     */
    public void suppress(long milliseconds) {
        synchronized (playback) {
            playback.append(SystemClock.elapsedRealtime(), milliseconds, 0, null);
        }
    }

    public void suppress(long before, long after, String text) {
        playback.append(SystemClock.elapsedRealtime(), before, after, text);
    }

    /**
     * Overlap test on open intervals: [1000, 2000) and [2000, 3000) do not overlap, while [1000,
     * 2001) and [2000, 3000) do.
     */
    private boolean duringPlayback(long start, long end) {
        synchronized (playback) {
            for (LogEntry interval : playback.entries) {
                if (interval.start < end && interval.end > start) return true;
            }
        }
        return false;
    }

    /**
     * Uses measuredEnd plus a 300 ms tail, so an echo arriving just after the announcement still
     * counts. Any overlapping entry without text returns −1 at once.
     */
    private int echoes(long start, long end) {
        synchronized (playback) {
            int total = 0;
            for (LogEntry interval : playback.entries) {
                if (interval.start < end && interval.measuredEnd + 300 > start) {
                    // Unknown playback text: the count cannot be trusted.
                    if (interval.text == null) return -1;
                    total += JournalCodec.countSanctifications(interval.text);
                }
            }
            return total;
        }
    }

    public static native long load(String path);
    private static native long vadLoad(String path);
    private static native float vadProcess(long handle, short[] window);
    private static native void vadReset(long handle);
    private static native void vadFree(long handle);
    private static native void setPrompt(long handle, String lessonPrompt);
    public static native String transcribe(long handle, float[] samples, long startOffset, boolean confirmationExpected);
    private static native long prepareDecode(long handle);
    private static native void cancelDecode(long handle);
    public static native void free(long handle);
    private static native int cpuTier();

    /**
     * Skips the copy when a file of the expected length exists; its hash is not rechecked.
     * Otherwise the asset is streamed into a .tmp file, hashed and synced, then checked for length
     * and hash before renaming. Progress rounds down to tens and is reported only for files over
     * 1,000,000 bytes: 35,000,000 of 70,478,964 bytes gives 49, which is reported as 40.
     */
    private File materialize(String name, long expectedSize, String expectedSha256, int current)
            throws IOException {
        File file = new File(app.getFilesDir(), name);
        if (file.isFile() && file.length() == expectedSize) return file;
        File partial = new File(app.getFilesDir(), name + ".tmp");
        byte[] buffer = new byte[65536];
        long copied = 0;
        int reportedPercent = -1;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IOException("sha256", unavailable);
        }
        try (InputStream input = app.getAssets().open("models/" + name);
             FileOutputStream output = new FileOutputStream(partial)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                copied += read;
                int pct = (int) (copied * 100 / expectedSize) / 10 * 10;
                if (expectedSize > 1_000_000 && pct != reportedPercent) {
                    report(current, "loading",
                            "מכין זיהוי קולי במכשיר · " + pct + "%");
                    reportedPercent = pct;
                }
            }
            output.getFD().sync();
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest()) actual.append(String.format("%02x", value));
        if (partial.length() != expectedSize || !actual.toString().equals(expectedSha256)) {
            partial.delete();
            throw new IOException("model copy");
        }
        if (!partial.renameTo(file)) throw new IOException("model copy");
        return file;
    }

    /**
     * A session is current only while the engine is open, listening, and still on the generation
     * the session started with.
     */
    private boolean valid(int current) {
        return !closed && listening && generation == current;
    }

    /**
     * The name of the native variant chosen when the class was loaded.
     */
    private static final String acceleration;

    public static String acceleration() {
        return acceleration;
    }

    static {
        // Loads the base libraries, then asks the helper library for a CPU tier. If the helper is
        // missing, the tier stays 0. Tier 2 or more tries the I8MM build, and tier 1 or more falls
        // back to the DOTPROD build. If neither loads, the plain build is loaded and the mode
        // stays "NEON". A failure to load that plain build is not caught, so class initialization
        // fails.
        System.loadLibrary("onnxruntime");
        System.loadLibrary("sherpa-onnx-c-api");
        String mode = "NEON";
        int tier = 0;
        boolean loaded = false;
        try {
            System.loadLibrary("fendano_cpu");
            tier = cpuTier();
        } catch (UnsatisfiedLinkError ignored) {
        }
        if (tier >= 2) try {
            System.loadLibrary("fendano_i8mm");
            mode = "I8MM";
            loaded = true;
        } catch (UnsatisfiedLinkError ignored) {
        }
        if (!loaded && tier >= 1) try {
            System.loadLibrary("fendano_dotprod");
            mode = "DOTPROD";
            loaded = true;
        } catch (UnsatisfiedLinkError ignored) {
        }
        if (!loaded) System.loadLibrary("fendano");
        acceleration = mode;
    }
}
