/*
 * Lets the window's content extend under the system bars by turning off decor fitting.
 */
package il.fendano.app;

import android.view.Window;

public abstract class WindowHelper {
    public static void disableFitsSystemWindows(Window w) {
        w.setDecorFitsSystemWindows(false);
    }
}
