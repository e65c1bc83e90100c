/*
 * Exercises the Android shell around the web page rather than the writing logic. Each test starts
 * from a fresh activity and service built by AppHarness, drives them through the bridge or calls
 * activity callbacks directly, answers pickers with real temporary files, and checks the resulting
 * files, intents, toasts, evaluated JavaScript and window flags.
 */
package il.fendano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class AppShellTest extends AppHarness {
    private static WebResourceRequest request(String url) {
        // Only the URL varies; the request claims a main-frame GET with no gesture, redirect or
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String body(WebResourceResponse response) throws Exception {
        // Reads the whole response body as UTF-8, so it needs a response whose data stream is
        // non-null.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void pageIsServedFromAssetsToTheWebViewWithTheBridge() throws Exception {
        ShadowWebView web = shadowOf(activity.web);
        // The page loads from a fixed https origin that the app's client answers from its assets.
        assertEquals("https://assets.fendano.local/ui/index.html", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("Fendano") instanceof MainActivity.Bridge);
        AppWebViewClient client = new AppWebViewClient(activity);
        // A directory URL is served as the index page, marked no-store so the WebView does not
        // cache it.
        WebResourceResponse page = client.shouldInterceptRequest(activity.web, request("https://assets.fendano.local/ui/"));
        assertEquals("text/html", page.getMimeType());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(body(page).contains("Fendano.ready()"));
        // app.js still gets an answer, typed as JavaScript with an empty body, instead of null.
        WebResourceResponse missing = client.shouldInterceptRequest(activity.web, request("https://assets.fendano.local/ui/app.js"));
        assertEquals("text/javascript", missing.getMimeType());
        assertEquals("", body(missing));
        // A path that climbs out of ui with .. gets null, so the client leaves it unanswered.
        assertNull(client.shouldInterceptRequest(activity.web, request("https://assets.fendano.local/ui/../data/amudim.json")));
    }

    @Test
    public void settingsChangeAndSurviveANewServiceInstance() throws Exception {
        JSONObject settings = state().getJSONObject("settings");
        assertEquals(1, settings.getInt("firstRunDefaults"));
        // After the restart volume keeps 40 while stamFont reads ashkenaz rather than other.
        act("settings", "{\"volume\":40,\"stamFont\":\"other\"}");
        assertEquals(40, state().getJSONObject("settings").getInt("volume"));
        restartService();
        settings = state().getJSONObject("settings");
        assertEquals(40, settings.getInt("volume"));
        assertEquals("ashkenaz", settings.getString("stamFont"));
    }

    @Test
    public void backupIsWrittenThroughThePickerAndACancelLeavesNothing() throws Exception {
        quiet();
        act("enterWriting", "{\"fromPage\":\"amud-1\",\"fromLine\":1,\"toPage\":\"amud-1\",\"toLine\":3,\"totalMs\":90000}");
        act("exportBackup", "{}");
        // The export is staged in the cache before any picker answers; the file is gone after both
        // a saved and a cancelled pick.
        File cached = new File(activity.getCacheDir(), "journal-export-13.tmp");
        assertTrue(cached.exists());
        File out = File.createTempFile("backup", ".json");
        Intent picker = pick(out);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        JSONObject backup = new JSONObject(Files.readString(out.toPath()));
        assertEquals("fendano-journal", backup.getString("format"));
        assertEquals(3, backup.getJSONArray("history").getJSONObject(0).getJSONArray("rows").length());
        assertFalse(cached.exists());
        act("exportBackup", "{}");
        ShadowActivity.IntentForResult again = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel is delivered by hand with RESULT_CANCELED and no data, since pick only answers
        // with RESULT_OK.
        shadowOf(activity).callOnActivityResult(again.requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(cached.exists());
    }

    @Test
    public void restoreStagesAPreviewThenMergesOrIsRefused() throws Exception {
        quiet();
        act("enterWriting", "{\"fromPage\":\"amud-1\",\"fromLine\":1,\"toPage\":\"amud-1\",\"toLine\":2,\"totalMs\":60000}");
        File file = File.createTempFile("backup", ".json");
        // The backup comes straight from exportBackup and holds only the amud-1 entry, which
        // clearHistory then removes.
        Files.writeString(file.toPath(), service.exportBackup());
        act("clearHistory", "{}");
        act("enterWriting", "{\"fromPage\":\"amud-3\",\"fromLine\":1,\"toPage\":\"amud-3\",\"toLine\":1,\"totalMs\":1000}");
        act("importBackup", "{}");
        pick(file);
        JSONObject preview = state().getJSONObject("restorePreview");
        // The preview counts one entry added out of one, and history stays as it is until
        // confirmRestore, after which it holds both entries.
        assertEquals(1, preview.getInt("added"));
        assertEquals(1, preview.getInt("total"));
        act("cancelRestore", "{}");
        assertTrue(state().isNull("restorePreview"));
        act("importBackup", "{}");
        pick(file);
        act("confirmRestore", "{}");
        assertEquals(2, state().getJSONArray("history").length());

        File junk = File.createTempFile("junk", ".json");
        // A wrong format is refused with a toast instead of a preview.
        Files.writeString(junk.toPath(), "{\"format\":\"other\"}");
        act("importBackup", "{}");
        pick(junk);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("הגיבוי לא נטען"));
        File huge = File.createTempFile("huge", ".json");
        // A file one byte over 8 MiB is refused with the same toast start, and history still holds
        // 2.
        try (RandomAccessFile raf = new RandomAccessFile(huge, "rw")) { raf.setLength(8 * 1024 * 1024 + 1); }
        act("importBackup", "{}");
        pick(huge);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("הגיבוי לא נטען"));
        assertEquals(2, state().getJSONArray("history").length());

        // With a program running, importBackup is refused at once with a toast.
        act("start", "{\"countdownEnabled\":false}");
        act("importBackup", "{}");
        assertEquals("אפשר לשחזר גיבוי אחרי סיום התוכנית הפעילה.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void csvExportShareLinksAndSettingsScreens() throws Exception {
        // The JSON escape becomes a real newline, so the CSV file holds the text exactly as sent.
        act("export", "{\"text\":\"id,rows\\n1,3\"}");
        File csv = File.createTempFile("journal", ".csv");
        Intent picker = pick(csv);
        assertEquals("text/csv", picker.getType());
        assertEquals("id,rows\n1,3", Files.readString(csv.toPath()));
        act("share", "{\"text\":\"סיכום\"}");
        // The share arrives as a chooser wrapping the send intent that carries the text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("סיכום", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        act("openUrl", "{\"url\":\"https://example.org/help\"}");
        assertEquals("https://example.org/help", shadowOf(activity).getNextStartedActivity().getDataString());
        // An https URL opens as given, while an http one is replaced by the app's own site.
        act("openUrl", "{\"url\":\"http://example.org/\"}");
        assertEquals("https://app-site.example/fendano/", shadowOf(activity).getNextStartedActivity().getDataString());
        act("subscribe", "{}");
        // With billing unavailable the subscribe action shows a toast and leaves subscriptions()
        // null.
        assertEquals("Google Play אינו זמין כרגע.", ShadowToast.getTextOfLatestToast());
        assertNull(service.subscriptions());
        act("bluetoothSettings", "{}");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        act("locationSettings", "{}");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        act("microphoneSettings", "{}");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The app's details page is addressed by its package URI.
        assertEquals("package:il.fendano.app", details.getDataString());
    }

    @Test
    public void backAsksThePageAndMovesTheTaskBackUnlessItAnswersTrue() {
        activity.onBackPressed();
        ShadowWebView web = shadowOf(activity.web);
        // Back asks the page through handleBack; an answer of true keeps the task, while null, as
        // when no handler exists, moves it to the back.
        assertEquals("window.handleBack && window.handleBack()", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void insetsSplashAndKeepScreenOn() throws Exception {
        float density = activity.getResources().getDisplayMetrics().density;
        // The bars are given in pixels as dp times density, 20 dp on top and 60 at the bottom, so
        // insetShift reads 20 and the page gets a 20px boot shift.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, Math.round(20 * density), 0, Math.round(60 * density)))
                .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(), Insets.of(0, Math.round(20 * density), 0, Math.round(60 * density)))
                .build();
        activity.root.dispatchApplyWindowInsets(insets);
        assertEquals(20, bridge.insetShift());
        assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("--boot-shift','20px'"));
        // ready() from the page releases the splash once the looper is idled.
        bridge.ready();
        idle();
        assertTrue(activity.splashReleased);

        quiet();
        act("start", "{\"countdownEnabled\":false}");
        // Waiting 1.1 s lets the screen's next poll see the running program and set the
        // keep-screen-on flag; after keepAwake is turned off the next poll clears it.
        wait(1_100);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        act("settings", "{\"keepAwake\":false}");
        wait(1_100);
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void actionsBeforeTheServiceOrWithBadArgsShowTheirToasts() {
        // Malformed JSON args end in the generic failure toast instead of an exception.
        act("line", "{not json");
        assertEquals("הפעולה לא הושלמה. אפשר לנסות שוב.", ShadowToast.getTextOfLatestToast());
        serviceController.destroy();
        WritingService.instance = null;
        // Drains the earlier start request so the final assertion sees only the one made by the
        // next action.
        shadowOf(activity).getNextStartedService();
        // With the service gone and instance null, the action shows the loading toast and makes
        // the activity start the service again.
        act("line", "{}");
        assertEquals("האפליקציה נטענת. נסה שוב בעוד רגע.", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(activity).getNextStartedService());
    }
}
