/*
 * Applies one sensor-monitor command chosen by kind: 0 shuts the monitor down, 1 starts a 25 s
 * discovery, 2 forgets the saved device, 3 ends discovery. Any other kind retries: it reconnects
 * to the saved address, or starts discovery when there is none. Every kind except 0 ends in
 * update(), which reacts to the changed fields.
 */
package il.fendano.app;

import android.content.Context;
import android.os.SystemClock;

public final class SensorActionTask implements Runnable {
    public final int kind;
    public final BleSensorMonitor sensor;
    public SensorActionTask(BleSensorMonitor sensor, int kind) {
        this.kind = kind;
        this.sensor = sensor;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0: {
                sensor.paused = true;
                // A null token removes every pending callback on the handler, including a queued
                // PollTask refresh.
                sensor.handler.removeCallbacksAndMessages(null);
                sensor.stopScan();
                sensor.disconnectGatt();
                try {
                    // Unregistering throws if the receiver is not registered. That is ignored, so
                    // this shutdown can run more than once.
                    sensor.context.unregisterReceiver(sensor.stateReceiver);
                } catch (Exception ignored) {
                }
                break;
            }
            case 1: {
                // Discovery starts from an empty device map, and DispatchTask kind 0 accepts only
                // addresses found into it.
                sensor.devices.clear();
                sensor.discovering = true;
                sensor.discoverUntil = SystemClock.elapsedRealtime() + 25_000L;
                // Zero clears any back-off set after a failed scan.
                sensor.retryAfter = 0L;
                sensor.update();
                break;
            }
            case 2: {
                // The default kind checks for this empty address to choose discovery over
                // reconnecting.
                sensor.address = "";
                sensor.reading = null;
                sensor.receivedAt = 0L;
                sensor.readingTime = 0L;
                sensor.discovering = false;
                sensor.devices.clear();
                sensor.context.getSharedPreferences("fendano_sensor", Context.MODE_PRIVATE)
                        .edit().remove("device").apply();
                sensor.disconnectGatt();
                sensor.update();
                break;
            }
            case 3: {
                sensor.discovering = false;
                sensor.update();
                break;
            }
            default: {
                sensor.retryAfter = 0L;
                if (sensor.address.isEmpty()) {
                    // With no saved device, a retry becomes a fresh discovery posted through
                    // runOnMain.
                    sensor.runOnMain(new SensorActionTask(sensor, 1));
                } else {
                    sensor.lastFetchAttempt = SystemClock.elapsedRealtime();
                    sensor.lastConnect = -60_000L;
                    sensor.update();
                }
            }
        }
    }
}
