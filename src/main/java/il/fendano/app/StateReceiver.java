/*
 * Connects a system broadcast to the BLE sensor monitor by asking the monitor to refresh itself.
 */
package il.fendano.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hears Bluetooth being turned on or off and lets the monitor update at once, on the main thread. */
public final class StateReceiver extends BroadcastReceiver {
    public final BleSensorMonitor monitor;

    public StateReceiver(BleSensorMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is never inspected: any broadcast this receiver gets leads to a full monitor
        // update, posted through runOnMain rather than run in onReceive.
        monitor.runOnMain(monitor::update);
    }
}
