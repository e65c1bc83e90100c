/*
 * Static wrappers around platform window and service calls: copying insets into a builder,
 * clearing the display cutout on a builder, and starting a WritingService in the foreground with
 * an explicit service type.
 */
package il.fendano.app;

import android.app.Notification;
import android.view.WindowInsets;

public abstract class InsetsHelper {
    public static WindowInsets.Builder clearDisplayCutout(WindowInsets.Builder b) {
        return b.setDisplayCutout(null);
    }

    public static WindowInsets.Builder newInsetsBuilder(WindowInsets i) {
        return new WindowInsets.Builder(i);
    }

    /** Starts the service in the foreground with the given foreground-service type. */
    public static void startForegroundCompat(WritingService s, Notification n, int type) {
        // The notification id is fixed at 7, so repeated calls post under the same id and replace
        // the previous notification.
        s.startForeground(7, n, type);
    }

}
