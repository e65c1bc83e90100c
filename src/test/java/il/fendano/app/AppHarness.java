package il.fendano.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** Brings the app up as Android would: the activity resumed, the service started for its intent; the page's part is played through the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected ActivityController<MainActivity> activityController;
    protected MainActivity activity;
    protected ServiceController<WritingService> serviceController;
    protected WritingService service;
    protected MainActivity.Bridge bridge;

    @Before
    public void bringUp() {
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        startService();
        bridge = (MainActivity.Bridge) shadowOf((WebView) activity.web).getJavascriptInterface("Fendano");
    }

    /** Starts WritingService for the intent the activity sent, as Android would. */
    protected void startService() {
        Intent sent = shadowOf(activity).getNextStartedService();
        serviceController = Robolectric.buildService(WritingService.class, sent).create().startCommand(0, 1);
        service = serviceController.get();
        idle();
    }

    @After
    public void tearDown() {
        if (WritingService.instance != null) serviceController.destroy();
        WritingService.instance = null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run. */
    protected static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void act(String name, String args) {
        bridge.act(name, args);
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
        serviceController.destroy();
        WritingService.instance = null;
        serviceController = Robolectric.buildService(WritingService.class,
                new Intent(activity, WritingService.class)).create().startCommand(0, 2);
        service = serviceController.get();
        wait(1100);
    }

    /** Answers the next picker the activity opened with the given file, as the system picker would. */
    protected Intent pick(File file) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        idle();
        return picker.intent;
    }

    protected JSONObject session() {
        try {
            return state().getJSONObject("session");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected int rows() {
        return session().optJSONArray("rows").length();
    }

    protected JSONObject state() {
        try {
            return new JSONObject(bridge.state());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
