/*
 * Forwards each back invocation from the platform dispatcher to MainActivity.triggerBack with the
 * activity it was built for.
 */
package il.fendano.app;

import android.window.OnBackInvokedCallback;

public final class BackPressListener implements OnBackInvokedCallback {
    public final MainActivity activity;
    public BackPressListener(MainActivity activity) { this.activity = activity; }
    @Override public final void onBackInvoked() { MainActivity.triggerBack(activity); }
}
