/*
 * Runs one main-thread action chosen by kind. Kind 0 handles a failed scan, 1 calls
 * MainActivity.dismissSplash with a splash view, 2 calls MainActivity.refreshWeb, and any other
 * kind calls VoiceEngine.releaseNative.
 */
package il.fendano.app;

import android.os.SystemClock;
import android.window.SplashScreenView;

public final class UiTask implements Runnable {
    public final int kind;
    public final Object payload;
    public UiTask(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0: {
                SensorScanCallback callback = (SensorScanCallback) payload;
                BleSensorMonitor sensor = callback.sensor;
                // A failure from a replaced callback is ignored. For the current one, the scan
                // stops and retries are held off for 30 s.
                if (callback == sensor.scanCallback) {
                    sensor.stopScan();
                    // A deadline on the elapsed-realtime clock, which SensorActionTask's retry
                    // sets back to zero.
                    sensor.retryAfter = SystemClock.elapsedRealtime() + 30_000L;
                    sensor.setPhase("error", "Android עצר את החיפוש. ננסה שוב בעוד כחצי דקה.");
                }
                break;
            }
            case 1:
                MainActivity.dismissSplash((SplashScreenView) payload);
                break;
            case 2:
                MainActivity.refreshWeb((MainActivity) payload);
                break;
            default:
                VoiceEngine.releaseNative((VoiceEngine) payload);
        }
    }
}
