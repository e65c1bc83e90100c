/*
 * Hands the splash screen view, when its exit animation is due, to MainActivity.onSplashExit along
 * with the activity it was built for.
 */
package il.fendano.app;

import android.window.SplashScreen;
import android.window.SplashScreenView;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {
    public final MainActivity activity;
    public SplashExitListener(MainActivity activity) { this.activity = activity; }
    @Override public final void onSplashScreenExit(SplashScreenView v) { MainActivity.onSplashExit(activity, v); }
}
