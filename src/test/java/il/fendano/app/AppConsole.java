/*
 * Drives the whole app by hand: after the harness brings it up, run grants the runtime permissions
 * and sets up speech, Bluetooth and media, then reads commands line by line from standard input.
 * Each command goes to a harness method, and after every line print reports what changed. The
 * console owns only its two counters; all app state is read back through the bridge.
 */
package il.fendano.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host: not one of the tests (the README runs it with JUnitCore). It plays
 * the page's part from standard input: "NAME {json}" calls the bridge's act, "wait MS" lets the
 * main looper's clock run, "pick PATH" answers the newest document picker the app opened. It plays
 * the device's part with the harness: "say TEXT" is heard through the microphone, "advertise
 * ADDRESS HEX" is a nearby device's scan record, and each clip that starts is printed. After each
 * line it prints state() and any new toast.
 */
public class AppConsole extends AppHarness {
    /**
     * Counts already printed, so print reports only toasts and clips that are new since the
     * previous line.
     */
    private int toastsShown;
    private int soundsShown;

    @Test
    public void run() throws Exception {
        // The person at the device has allowed what the app asks for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        speechDevice();
        bluetooth();
        media();
        // The screen's first poll (500 ms after the start) shows the screen to the service, as on
        // a device before a person acts.
        wait(600);
        System.out.println("files: " + activity.getFilesDir().getAbsolutePath() + " (heard.txt there is what the speech stand-in hears)");
        System.out.println("ready: NAME {json} | wait MS | pick PATH | say TEXT | advertise ADDRESS HEX");
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until standard input ends; blank lines are skipped and print nothing.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // Splits at the first run of whitespace only, so the JSON after an action name keeps
            // its spaces; a bare name is sent with {}.
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            try {
                if (parts[0].equals("wait")) wait(Integer.parseInt(rest));
                else if (parts[0].equals("pick")) {
                    if (pick(new File(rest).getAbsoluteFile()) == null) System.out.println("no picker is open");
                } else if (parts[0].equals("say")) say(rest);
                else if (parts[0].equals("advertise")) {
                    String[] device = rest.split("\\s+", 2);
                    // Whitespace inside the hex is removed, then each pair of digits becomes one
                    // byte: "ff 01" gives two bytes, -1 and 1, and an odd last digit is dropped by
                    // the integer division.
                    String hex = device[1].replaceAll("\\s", "");
                    byte[] record = new byte[hex.length() / 2];
                    for (int i = 0; i < record.length; i++) record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    advertise(device[0], record);
                } else act(parts[0], rest.isEmpty() ? "{}" : rest);
            } catch (AssertionError unheard) {
                System.out.println("no result: " + unheard.getMessage());
            }
            print();
        }
    }

    private void print() {
        // Only the newest toast is printed, so when several appear between two lines the earlier
        // ones are not shown.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        while (soundsShown < sounded.size()) System.out.println("sound: " + sounded.get(soundsShown++));
        System.out.println(bridge.state());
    }
}
