/*
 * Registers the given back listener with the dispatcher at default priority.
 */
package il.fendano.app;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackHelper {
    public static void registerBackCallback(OnBackInvokedDispatcher d, BackPressListener l) {
        d.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, l);
    }

}
