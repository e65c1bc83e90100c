package il.fendano.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host: not one of the tests (the README runs it with JUnitCore). It plays
 * the page's part from standard input: "NAME {json}" calls the bridge's act, "wait MS" lets the
 * main looper's clock run, "pick PATH" answers the document picker the app opened last. After
 * each line it prints state() and any new toast.
 */
public class AppConsole extends AppHarness {
    private int toastsShown;

    @Test
    public void run() throws Exception {
        // The person at the device has allowed what the app asks for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // The installed speech models, as sparse files of the exact sizes (the models stay absent).
        for (String[] model : VoiceEngine.SPEECH_FILES) {
            try (RandomAccessFile file = new RandomAccessFile(new File(activity.getFilesDir(), model[0]), "rw")) {
                file.setLength(Long.parseLong(model[1]));
            }
        }
        System.out.println("files: " + activity.getFilesDir().getAbsolutePath() + " (heard.txt there is what the speech stand-in hears)");
        System.out.println("ready: NAME {json} | wait MS | pick PATH");
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            if (parts[0].equals("wait")) wait(Integer.parseInt(rest));
            else if (parts[0].equals("pick")) pick(rest);
            else act(parts[0], rest.isEmpty() ? "{}" : rest);
            print();
        }
    }

    /** Answers the document picker that the app opened last, with the file at the path. */
    private void pick(String path) {
        ShadowActivity.IntentForResult picker = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            picker = next;
        }
        if (picker == null) { System.out.println("no picker is open"); return; }
        shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(path).getAbsoluteFile())));
        idle();
    }

    private void print() {
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println(bridge.state());
    }
}
