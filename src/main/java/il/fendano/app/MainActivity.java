/*
 * Hosts a full-screen WebView that loads a local page and exposes a JavaScript bridge. Through
 * that bridge the page's named actions become either Android operations or commands sent to the
 * running WritingService. Actions that need a permission save their name and arguments, ask for
 * the permission, and are run again from onRequestPermissionsResult. Document pickers hand their
 * data to onActivityResult through a cache file or a stream. The destroyed and resumed flags gate
 * refreshes, queued actions and recording, and the service's refresh callback is registered only
 * while the screen is resumed.
 */
package il.fendano.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.SplashScreenView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's only screen: it hosts the WebView UI and handles the actions that need
 * Android (permissions, documents, sharing, recording). Everything else is forwarded
 * to WritingService.
 */
public final class MainActivity extends Activity {
    /**
     * Parent of the WebView; the insets listener pads it so the page stays clear of system bars,
     * cutouts and the keyboard.
     */
    FrameLayout root;
    WebView web;
    AssetDecryptor vault;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once in onDestroy and checked by posted work, which may still run after the activity is
     * gone.
     */
    boolean destroyed;
    /**
     * True between onResume and onPause; actions, page refreshes and new recordings run only while
     * it is set.
     */
    boolean resumed;
    /**
     * Set once by releaseSplash; after that, any later splash-exit callback removes the splash at
     * once.
     */
    boolean splashReleased;
    /** The service that currently receives this screen's refresh callback. */
    private WritingService attachedService;
    /**
     * Non-null from beginRecording until finishRecording, a failed start or onDestroy releases it.
     */
    private MediaRecorder recorder;
    private File tempRecording;
    /**
     * SystemClock.elapsedRealtime() at start; finishRecording rejects takes shorter than 700 ms
     * against it.
     */
    private long recordedAt;
    private boolean recording;
    /**
     * Action and arguments saved while the microphone request (code 4) is pending, replayed when
     * the result arrives.
     */
    private String pendingAction = "";
    private String pendingArgs = "{}";
    /**
     * Text of the latest CSV or backup export; the bytes actually written come from the cache
     * file, and this is cleared after a successful write.
     */
    private String exportText = "";
    /**
     * Posted on every resume and registered with the attached service only while the screen is
     * resumed.
     */
    final Runnable immediateRefresh = new UiTask(this, 2);
    /**
     * Sensor action saved during the Bluetooth permission request (code 6); only the action is
     * cleared afterwards, so the arguments keep their last value.
     */
    private String pendingSensorAction = "";
    private String pendingSensorArgs = "{}";

    /**
     * Reached through refreshWeb; skipped while paused or destroyed so a hidden or torn-down
     * WebView is never driven.
     */
    private void refreshWebView() {
        if (destroyed || !resumed || web == null) return;
        // The typeof check keeps this from throwing before the page script has defined refresh().
        web.evaluateJavascript("typeof refresh==='function'&&refresh()", null);
    }

    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Created here and not used again in this class.
        vault = new AssetDecryptor(this);
        // Registered in onCreate, before the splash exit can fire, so the exit callback reaches
        // this activity.
        holdSplash();
        ensureService();
        // Both branches make the window draw behind the status and navigation bars; the root
        // listener then adds the padding back itself.
        if (Build.VERSION.SDK_INT >= 30) WindowHelper.disableFitsSystemWindows(getWindow());
        else {
            @SuppressWarnings("deprecation") int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        root = new FrameLayout(this);
        // The WebView is transparent, so this backdrop shows until the page paints.
        root.setBackground(backdrop());
        attachWeb();
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // A 4 dp margin added on every side; for example, density 2.75 gives Math.round(11.0)
            // = 11 px.
            int dp = Math.round(4 * getResources().getDisplayMetrics().density);
            if (Build.VERSION.SDK_INT >= 30) {
                int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
                Insets bars = insets.getInsetsIgnoringVisibility(mask);
                // Pad by the larger of the navigation bar and the keyboard.
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                // Example: status bar 63 px, navigation bar 48 px, keyboard 800 px, dp 11 gives
                // top 74 and bottom max(48, 800) + 11 = 811.
                int top = bars.top + dp, bottom = Math.max(bars.bottom, ime.bottom) + dp;
                root.setPadding(bars.left + dp, top, bars.right + dp, bottom);
                publishInsetShift(top, bottom);
                // The root consumed these insets; children see none.
                return InsetsHelper.clearDisplayCutout(InsetsHelper.newInsetsBuilder(insets)
                        .setInsets(mask | WindowInsets.Type.ime(), Insets.NONE)
                        .setInsetsIgnoringVisibility(mask, Insets.NONE)).build();
            } else {
                // Before API 30, each side takes the larger of the system-window inset and the
                // cutout's safe inset.
                int left = insets.getSystemWindowInsetLeft(), top = insets.getSystemWindowInsetTop();
                int right = insets.getSystemWindowInsetRight(), bottom = insets.getSystemWindowInsetBottom();
                if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                    DisplayCutout cut = insets.getDisplayCutout();
                    int l = cut.getSafeInsetLeft();
                    top = Math.max(top, cut.getSafeInsetTop());
                    right = Math.max(right, cut.getSafeInsetRight());
                    bottom = Math.max(bottom, cut.getSafeInsetBottom());
                    left = Math.max(left, l); }
                root.setPadding(left + dp, top + dp, right + dp, bottom + dp);
                // Both branches pass values that already include the dp margin, so the shift is
                // computed the same way on every API level.
                publishInsetShift(top + dp, bottom + dp);
                // Zeroing the insets keeps the WebView from applying the same space a second time.
                WindowInsets consumed = insets.replaceSystemWindowInsets(0, 0, 0, 0);
                return Build.VERSION.SDK_INT >= 28 ? consumed.consumeDisplayCutout() : consumed;
            }
        });
        setContentView(root);
        // Asks for the first insets pass at once, so padding and --boot-shift are set before the
        // page needs them.
        root.requestApplyInsets();
        // From API 33 back gestures arrive through the dispatcher; older versions go through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) BackCallbackHelper.registerBackCallback(getOnBackInvokedDispatcher(), new BackPressListener(this));
        // After 500 ms the 1 s screen poll starts: it retries ensureService, attaches the service
        // and keeps the screen on while writing.
        handler.postDelayed(screen, 500);
    }

    /** Publish half the difference between the bottom and top padding, in CSS px, to the
     *  page as --boot-shift. Skipped when the value has not changed. */
    private int insetShift = Integer.MIN_VALUE;
    private void publishInsetShift(int top, int bottom) {
        // Example with top 74, bottom 811 and density 2.75: (811 - 74) / 2 = 368.5 px, divided by
        // 2.75 gives 134 CSS px. With the keyboard closed (bottom 59), the result is round(-2.73)
        // = -3.
        int shift = Math.round(((bottom - top) / 2f) / getResources().getDisplayMetrics().density);
        // Integer.MIN_VALUE marks "not yet published", so the first real value always gets
        // through.
        if (shift == insetShift) return;
        insetShift = shift;
        // The value is still cached when there is no WebView, so the page can read it later
        // through Bridge.insetShift().
        if (web == null) return;
        try {
            web.evaluateJavascript("document.documentElement.style.setProperty('--boot-shift','"
                    + shift + "px')", null);
        } catch (Throwable ignored) {}
    }

    /** Hold the system splash until the page reports ready (or two seconds pass), then fade it out. */
    private void holdSplash() {
        // The splash-screen exit API exists only from API 31.
        if (Build.VERSION.SDK_INT < 31) return;
        try {
            getSplashScreen().setOnExitAnimationListener(new SplashExitListener(this));
        } catch (Throwable ignored) {}
    }

    private void handleSplashExit(SplashScreenView splash) {
        // Once the page has reported ready, or the activity is gone, the splash is removed at once
        // with no fade.
        if (destroyed || splashReleased) {
            splash.remove();
            return;
        }
        splashView = splash;
        // Fallback release: if the page never calls ready(), the splash still leaves after 2 s.
        handler.postDelayed(releaseSplash, 2000);
    }

    /**
     * Kept as Object and cast back to SplashScreenView inside fadeSplash.
     */
    Object splashView;
    private final Runnable releaseSplash = new Runnable() {
        @Override
        public void run() {
            // Both ready() and the 2 s fallback post this runnable; the flag makes only the first
            // run act.
            if (splashReleased) return;
            splashReleased = true;
            // Cancels the pending 2 s fallback when ready() came first.
            handler.removeCallbacks(this);
            if (splashView != null) {
                fadeSplash(splashView);
                splashView = null;
            }
        }
    };
    /**
     * Posted 500 ms after onCreate; the activity is passed to it together with the code 1.
     */
    private final Runnable screen = new PollTask(this, 1);

    @TargetApi(31)
    final void fadeSplash(Object splashObject) {
        SplashScreenView splash = (SplashScreenView) splashObject;
        try {
            // Fades to transparent over 180 ms; the end action gets the splash view and the code
            // 1.
            splash.animate().alpha(0f).setDuration(180)
                    .withEndAction(new UiTask(splash, 1)).start();
        } catch (Throwable ignored) {
            // If the animation cannot start, the splash is removed without a fade so it does not
            // stay on screen.
            try { splash.remove(); } catch (Throwable removeIgnored) {}
        }
    }

    @TargetApi(31)
    private static void removeSplash(SplashScreenView splash) {
        try { splash.remove(); } catch (Throwable ignored) {}
    }

    /** Start WritingService (started, not bound); failures are ignored. */
    final void ensureService() {
        // Keeps posted retries from restarting the service after the screen is gone.
        if (destroyed) return;
        try { startService(new Intent(this, WritingService.class)); }
        catch (Throwable ignored) {}
    }

    /** The boot_backdrop drawable, or a dark solid color if it is missing. */
    private Drawable backdrop() {
        try {
            // getIdentifier returns 0 when the drawable is not in the package, which falls through
            // to the solid color.
            int id = getResources().getIdentifier("boot_backdrop", "drawable", getPackageName());
            Drawable drawable = id == 0 ? null : getDrawable(id);
            if (drawable != null) return drawable;
        } catch (Throwable ignored) {}
        return new ColorDrawable(Color.rgb(11, 20, 33));
    }

    public final class Bridge {
        private Bridge() {}

        @JavascriptInterface public String state() {
            WritingService service = WritingService.instance;
            // The page gets an empty JSON object until the service has started.
            return service == null ? "{}" : service.state();
        }
        @JavascriptInterface public void act(String name, String args) {
            // Runs on the main thread, and only while the activity is resumed.
            handler.post(new TaskRunnable(this, name, args, 0));
        }
        @JavascriptInterface public boolean isRecording() { return recording; }
        /** The last published --boot-shift, or 0 before the first measurement. */
        @JavascriptInterface public int insetShift() { return insetShift == Integer.MIN_VALUE ? 0 : insetShift; }
        /** Called by the page once it is ready; releases the splash. */
        @JavascriptInterface public void ready() { handler.post(releaseSplash); }

        /** Runs a posted action on the main thread, only while the activity is resumed. */
        static void runAction(Bridge bridge, String name, String args) {
            // Checked again when the post runs, because the activity can pause or be destroyed
            // after act() queued it.
            if (!bridge.activity().destroyed && bridge.activity().resumed) bridge.activity().call(name, args);
        }

        private MainActivity activity() { return MainActivity.this; }
    }

    /**
     * Package-level static entry points that let helper classes reach these private methods.
     */
    static void triggerBack(MainActivity activity) { activity.handleBack(); }
    static void onSplashExit(MainActivity activity, SplashScreenView splash) { activity.handleSplashExit(splash); }
    static void dismissSplash(SplashScreenView splash) { removeSplash(splash); }
    static void refreshWeb(MainActivity activity) { activity.refreshWebView(); }
    static void continueRecording(MainActivity activity, WritingService service) { activity.resumeRecording(service); }

    @SuppressLint({"SetJavaScriptEnabled"})
    final void attachWeb() {
        WebView view = new WebView(this);
        view.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = view.getSettings();
        // DOM storage is enabled for the page's own storage; file and content access stay off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        // Lets the page play audio without first needing a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Fixed at 100 % so the system font-size setting does not reflow the page layout.
        settings.setTextZoom(100);
        // The page reaches this bridge as window.Fendano.
        view.addJavascriptInterface(new Bridge(), "Fendano");
        view.setWebViewClient(new AppWebViewClient(this));
        web = view;
        // -1 is MATCH_PARENT for both width and height, so the page fills the padded root.
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // The page comes from the virtual asset host; network loads stay blocked.
        view.loadUrl("https://assets.fendano.local/ui/index.html");
    }

    /** Attach the UI to the service. */
    final void attach(WritingService targetService) {
        // Calling again with the same service does nothing, so repeated attach calls are cheap.
        if (attachedService != targetService) {
            // The previous service stops calling back into this screen before the new one is wired
            // up.
            if (attachedService != null) attachedService.clearUiRefresh(immediateRefresh);
            attachedService = targetService;
            targetService.attachUi();
            // While paused, registration waits until onResume.
            if (resumed) targetService.setUiRefresh(immediateRefresh);
        }
    }

    private void call(String name, String args) {
        // Used by openUrl when no url is given or when the url is not https.
        String defaultUrl = "https://app-site.example/fendano/";
        // Sensor actions need the Bluetooth permissions reported by BleSensorMonitor; the action
        // is replayed from onRequestPermissionsResult with code 6.
        if (name.equals("sensorDiscover") || name.equals("sensorRetry") || name.equals("sensorSelect")) {
            String[] missing = BleSensorMonitor.missingPermissions(this);
            if (missing.length > 0) {
                pendingSensorAction = name;
                pendingSensorArgs = args;
                requestPermissions(missing, 6);
                return;
            }
        }
        boolean needsMic = name.equals("testVoice") || name.equals("recordAudio");
        if (name.equals("voice")) {
            // For voice, the microphone is needed only when it is being turned on; malformed
            // arguments leave needsMic false.
            try { needsMic = new JSONObject(args).optBoolean("enabled"); }
            catch (Exception ignored) {}
        }
        // With voice enabled, the microphone is asked for once, on start or resume.
        if ((name.equals("start") || name.equals("resume"))
                    && WritingService.instance != null
                    && WritingService.instance.voiceSettingOn()
                    && !getPreferences(MODE_PRIVATE).getBoolean("micAskedOnStart", false)) needsMic = true;
        if (needsMic && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pendingAction = name;
            pendingArgs = args;
            // The flag is written before the prompt, so a later start or resume does not ask again
            // whatever the answer.
            if (name.equals("start") || name.equals("resume")) getPreferences(MODE_PRIVATE).edit()
                .putBoolean("micAskedOnStart", true).apply();
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 4);
            return;
        }
        // Notifications are asked for once, on the first start.
        if (name.equals("start") && Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED
                    && !getPreferences(MODE_PRIVATE).getBoolean("notificationAsked", false)) {
            getPreferences(MODE_PRIVATE).edit().putBoolean("notificationAsked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 5);
        }
        // Any exception below, including a JSON parse error in args, ends in the generic failure
        // toast.
        try {
            if (name.equals("bluetoothSettings")) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                return;
            }
            if (name.equals("locationSettings")) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return;
            }
            if (name.equals("sensorPermissions") || name.equals("microphoneSettings")) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
                return;
            }
            if (name.equals("recordAudio")) {
                record();
            } else if (name.equals("stopRecording")) {
                finishRecording();
            } else if (name.equals("importAudio")) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE), 11);
            } else if (name.equals("exportBackup")) {
                // Staged in the cache file before the picker opens, so onActivityResult copies the
                // file instead of relying on exportText.
                WritingService service = WritingService.instance;
                if (service == null) throw new IOException("loading");
                exportText = service.exportBackup();
                cacheExport(13, exportText);
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, "fendano-backup-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".json"), 13);
            } else if (name.equals("importBackup")) {
                WritingService service = WritingService.instance;
                // Restore is refused while the service is missing or reports it cannot restore.
                if (service == null || !service.canRestore()) { toast("אפשר לשחזר גיבוי אחרי סיום התוכנית הפעילה."); return; }
                // Sends cancelRestore to the service before the file picker opens.
                service.command("cancelRestore", new JSONObject());
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), 14);
            } else if (name.equals("export")) {
                exportText = new JSONObject(args).optString("text");
                cacheExport(12, exportText);
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType("text/csv").addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, "fendano-journal.csv"), 12);
            } else if (name.equals("openUrl")) {
                String url = new JSONObject(args).optString("url", defaultUrl);
                // Only https links are opened; anything else opens the default page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.startsWith("https://") ? url : defaultUrl)));
            } else if (name.equals("subscribe")) {
                WritingService service = WritingService.instance;
                if (service != null) service.subscriptions();
                // The toast is shown after subscriptions() whether or not the service exists.
                toast("Google Play אינו זמין כרגע.");
            } else if (name.equals("share")) {
                String text = new JSONObject(args).optString("text");
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text), "שיתוף סיכום הכתיבה"));
            } else if (WritingService.instance != null) {
                // Any name not handled above is passed to the service unchanged, with args parsed
                // as a JSON object.
                WritingService.instance.command(name, new JSONObject(args));
            } else {
                // Service not running yet: start it.
                ensureService();
                toast("האפליקציה נטענת. נסה שוב בעוד רגע.");
            }
        } catch (Exception e) { toast("הפעולה לא הושלמה. אפשר לנסות שוב."); }
    }

    private void record() throws JSONException {
        // Repeated taps are ignored both while recording and while the voice hand-off is in
        // progress.
        if (recording || recordingPending) return;
        WritingService service = WritingService.instance;
        if (service != null) {
            JSONObject state = new JSONObject(service.state());
            // The state JSON must hold session and countdown objects; if either is missing,
            // getJSONObject throws and call shows the generic toast.
            if (state.getJSONObject("session").optBoolean("running")
                    || state.getJSONObject("countdown").optBoolean("active")) {
                toast("כדי להקליט, השהה את הכתיבה."); return; }
        }
        // Set before voice is suspended and cleared only in resumeRecording.
        recordingPending = true;
        Runnable action = new DispatchTask(this, service, 4);
        // The service suspends voice input first, then runs the action.
        if (service != null) service.suspendVoice(action); else action.run();
    }

    final void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    /**
     * One staging file per request code: journal-export-12.tmp for CSV, journal-export-13.tmp for
     * backup.
     */
    private File pendingExport(int id) { return new File(getCacheDir(), "journal-export-" + id + ".tmp"); }

    private void cacheExport(int id, String text) throws IOException {
        // If writing fails, the IOException reaches call's catch, and the picker is never opened.
        try (OutputStream out = new FileOutputStream(pendingExport(id))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean recordingPending;

    private void resumeRecording(WritingService service) {
        // Cleared first, so every exit path below allows the next record request.
        recordingPending = false;
        if (destroyed || !resumed) {
            // Voice input suspended for the recording is given back when the screen went away in
            // the meantime.
            if (service != null) service.resumeVoice();
            return;
        }
        try {
            // Re-check: no recording may start while a session or countdown is running.
            if (service != null) {
                JSONObject state = new JSONObject(service.state());
                // The service state may have changed while voice was being suspended, so it is
                // checked again here.
                if (state.getJSONObject("session").optBoolean("running")
                        || state.getJSONObject("countdown").optBoolean("active")) {
                    service.resumeVoice();
                    return;
                }
            }
            beginRecording();
        } catch (Exception e) {
            // A recorder that failed in prepare or start is released, so the microphone is not
            // left held.
            if (recorder != null) {
                try { recorder.release(); } catch (Exception ignored) {}
                recorder = null;
            }
            if (service != null) service.resumeVoice();
            toast("ההקלטה לא התחילה. אפשר לנסות שוב.");
        }
    }

    private void beginRecording() throws IOException {
        // The same temp file is reused by every recording; it becomes the custom line only if
        // finishRecording accepts it.
        tempRecording = new File(getFilesDir(), "recording-temp.m4a");
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then encoder and its
        // settings, then prepare and start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(96000);
        recorder.setOutputFile(tempRecording.getAbsolutePath());
        // After 8000 ms the info listener ends the take through finishRecording, just as a manual
        // stop would.
        recorder.setMaxDuration(8000);
        recorder.setOnInfoListener((r, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) finishRecording();
        });
        recorder.prepare();
        recorder.start();
        // Set only after start succeeds, so a failed start leaves recording false.
        recording = true;
        recordedAt = SystemClock.elapsedRealtime();
        toast("מקליט… עד 8 שניות");
    }

    private void finishRecording() {
        if (!recording) return;
        // Cleared first, so a second caller (max duration, stopRecording or onPause) returns at
        // once.
        recording = false;
        try {
            // stop() can throw when too little audio was captured; the recorder is released either
            // way.
            try { recorder.stop(); } finally { recorder.release(); recorder = null; }
            // Example: a stop 500 ms after start is under 700 and is rejected; the current
            // custom-line.m4a stays as it was.
            if (SystemClock.elapsedRealtime() - recordedAt < 700) throw new IOException("short recording");
            File custom = new File(getFilesDir(), "custom-line.m4a");
            if (!tempRecording.renameTo(custom)) throw new IOException("rename");
            WritingService.instance.command("audioChanged", new JSONObject());
        } catch (Exception e) {
            // Every failure in this block, not only a short take, shows the same message.
            toast("ההקלטה קצרה מדי. נסה שוב.");
        }
        // Voice input is resumed on every path, whether the take succeeded or failed.
        if (WritingService.instance != null) WritingService.instance.resumeVoice();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code == 6) {
            String action = pendingSensorAction;
            String args = pendingSensorArgs;
            pendingSensorAction = "";
            // An empty results array means the request was interrupted; the check uses the
            // permissions actually held rather than the results array.
            if (results.length > 0 && BleSensorMonitor.missingPermissions(this).length == 0 && !action.isEmpty()) {
                call(action, args);
            } else {
                toast("ההרשאה לא ניתנה. אפשר לכתוב גם בלי חיישן, או לאשר בהגדרות האפליקציה.");
            }
        }
        if (code == 4) {
            // The replay passes the microphone check this time because the permission is now held.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) call(pendingAction, pendingArgs);
            else {
                toast("לא ניתנה הרשאת מיקרופון.");
                if (WritingService.instance != null) WritingService.instance.command("micDenied", new JSONObject());
                // Example: start with voice on sets micAskedOnStart and asks; after a denial,
                // call("start") runs again, the flag is set so needsMic stays false, and the
                // session starts without the microphone.
                if (pendingAction.equals("start") || pendingAction.equals("resume")) {
                    // Start or resume goes on without the microphone.
                    String action = pendingAction, args = pendingArgs;
                    pendingAction = ""; call(action, args); }
            }
            pendingAction = "";
        }
    }

    @Override
    public void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled or empty picker result deletes the staged export so cache files do not pile
        // up.
        if (result != RESULT_OK || data == null) {
            if (code == 12 || code == 13) pendingExport(code).delete();
            return;
        }
        try {
            if (code == 12 || code == 13) {
                try (InputStream src = new FileInputStream(pendingExport(code));
                     OutputStream out = getContentResolver().openOutputStream(data.getData(), "wt")) {
                    if (out == null) throw new IOException("no output");
                    byte[] bytes = new byte[16384];
                    // Copies in 16 KiB chunks from the staged cache file to the chosen document.
                    for (int read; (read = src.read(bytes)) != -1; ) out.write(bytes, 0, read);
                }
                // The staged file is deleted only after a full copy; if the copy fails, it stays
                // until the next result for that code.
                pendingExport(code).delete();
                exportText = "";
                toast(code == 13 ? "גיבוי היומן נשמר. אפשר לשחזר אותו בשורה." : "היומן יוצא לקובץ");
                return;
            }
            if (code == 14) {
                try (InputStream src = getContentResolver().openInputStream(data.getData()); ByteArrayOutputStream host = new ByteArrayOutputStream()) {
                    if (src == null) throw new IOException("no input");
                    byte[] bytes = new byte[16384]; int total = 0;
                    // 8388608 bytes is 8 MiB; the read stops as soon as the running total passes
                    // it, before the whole file is in memory.
                    for (int read; (read = src.read(bytes)) != -1;) { total += read; if (total > 8388608) throw new IOException("too large"); host.write(bytes, 0, read); }
                    WritingService service = WritingService.instance;
                    if (service == null) throw new IOException("loading");
                    // The backup is handed to the service as a UTF-8 string to be staged for
                    // restore.
                    service.stageRestore(new String(host.toByteArray(), StandardCharsets.UTF_8));
                }
                return;
            }
            if (code != 11) return;
            // Imported audio is first copied into app storage so its length can be checked before
            // it replaces the custom line.
            File destination = new File(getFilesDir(), "audio-import.tmp");
            long total = 0;
            try (InputStream src = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(destination)) {
                byte[] bytes = new byte[16384];
                for (int read; (read = src.read(bytes)) > 0;) {
                    total += read;
                    if (total > 8 * 1024 * 1024) throw new IOException("too large");
                    out.write(bytes, 0, read);
                }
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long duration;
            try {
                retriever.setDataSource(destination.getAbsolutePath());
                // parseLong throws when the duration key is missing, which counts as an invalid
                // file.
                duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } finally { retriever.release(); }
            // Accepts 200 to 15000 ms; for example, a 16 s clip (16000) or a 0.1 s clip (100) is
            // rejected.
            if (duration > 15000 || duration < 200) throw new IOException("duration");
            if (!destination.renameTo(new File(getFilesDir(), "custom-line.m4a"))) throw new IOException("rename");
            WritingService.instance.command("audioChanged", new JSONObject());
        } catch (Exception e) {
            // The message depends on the request code: audio import, backup restore, or any
            // export.
            toast(code == 11 ? "בחר קובץ שמע תקין באורך עד 15 שניות." : code == 14 ? "הגיבוי לא נטען. בחר קובץ גיבוי JSON של שורה, עד 8 מגה. היומן הקיים נשאר כפי שהיה." : "הקובץ לא נשמר. נסה שוב.");
        }
    }

    @Override
    public void onBackPressed() { handleBack(); }
    private void handleBack() {
        if (web == null || destroyed) { moveTaskToBack(true); return; }
        // The page returns true when it handled back itself; any other result, including a missing
        // handler, sends the task to the background without finishing the activity.
        web.evaluateJavascript("window.handleBack && window.handleBack()",
                result -> { if (!"true".equals(result)) moveTaskToBack(true); });
    }

    @Override
    public void onConfigurationChanged(Configuration changed) {
        super.onConfigurationChanged(changed);
        if (!destroyed && root != null) {
            // Force the next insets pass to republish --boot-shift.
            insetShift = Integer.MIN_VALUE;
            root.requestApplyInsets();
        }
    }

    @Override
    public void onResume() {
        // resumed is set before the refresh is posted, so refreshWebView passes its guard when the
        // refresh runs.
        super.onResume(); resumed = true;
        ensureService();
        if (web != null) web.onResume();
        handler.post(immediateRefresh);
        if (attachedService != null) attachedService.setUiRefresh(immediateRefresh);
        // Tell the service the screen is visible.
        if (WritingService.instance != null) { attach(WritingService.instance); WritingService.instance.setUiVisible(true); }
    }

    @Override
    public void onPause() {
        // Cleared first, so queued actions and refreshes that run during or after pause do
        // nothing.
        resumed = false;
        if (attachedService != null) attachedService.clearUiRefresh(immediateRefresh);
        if (WritingService.instance != null) WritingService.instance.setUiVisible(false);
        if (web != null) web.onPause();
        super.onPause();
        // A recording in progress is finished on pause; a take of at least 700 ms is kept.
        if (recording) finishRecording();
    }

    @Override
    public void onDestroy() {
        // Set first, so any work still running checks this and stops.
        destroyed = true;
        if (attachedService != null) attachedService.clearUiRefresh(immediateRefresh);
        // Drops every pending post on the main handler, including the splash fallback, the screen
        // poll and queued bridge actions.
        handler.removeCallbacksAndMessages(null);
        if (recorder != null) { try { recorder.release(); } catch (Exception ignored) {} }
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
