package il.fendano.app;

import android.os.Build;

/** Releases the splash screen and fades out its view if one is still shown. */
public final class SplashRemover implements Runnable {
    public final MainActivity activity;
    public SplashRemover(MainActivity activity) { this.activity = activity; }
    @Override public final void run() {
        activity.splashReleased = true;
        // Cancels any queued copy of this runnable. Clearing splashView first means a second run
        // finds null and does not fade again.
        activity.handler.removeCallbacks(this);
        Object v = activity.splashView;
        activity.splashView = null;
        if (v != null && Build.VERSION.SDK_INT >= 31) activity.fadeSplash(v);
    }
}
