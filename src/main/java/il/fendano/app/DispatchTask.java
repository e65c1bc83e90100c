/*
 * Combines several deferred actions into one Runnable, and kind picks which one runs: selecting a
 * sensor device, running work only while a sensor monitor is not paused, forwarding single or
 * batched scan results, or relaying to MainActivity and VoiceEngine helpers. Any kind from 6 up
 * falls to the default branch, which BoundedExecutor uses to run work and release its slot. The
 * casts on target and payload depend on kind, so a task built with the wrong objects fails with
 * ClassCastException when it runs.
 */
package il.fendano.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.SystemClock;

import java.util.List;

import org.json.JSONObject;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public DispatchTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0: {
                BleSensorMonitor sensor = (BleSensorMonitor) target;
                String address = (String) payload;
                // Acts only on a well-formed address that is already a key in the devices map.
                if (BluetoothAdapter.checkBluetoothAddress(address) && sensor.devices.containsKey(address)) {
                    // Switching to a different device drops the old device's reading and
                    // timestamps, so they are not carried over to the new one.
                    if (!address.equals(sensor.address)) {
                        sensor.reading = null;
                        sensor.readingTime = 0;
                        sensor.receivedAt = 0;
                    }
                    JSONObject entry = sensor.devices.get(address);
                    // A null entry, or one with no recommended flag, counts as a known model.
                    sensor.modelKnown = entry == null || entry.optBoolean("recommended", true);
                    sensor.address = address;
                    sensor.lastFetchAttempt = SystemClock.elapsedRealtime();
                    sensor.discovering = false;
                    // Uses the same backdated value, a minute before zero on the elapsed-realtime
                    // clock, as the retry action in SensorActionTask.
                    sensor.lastConnect = -60_000L;
                    // Saves the choice under the device key in fendano_sensor preferences, and
                    // SensorActionTask kind 2 removes it.
                    sensor.context.getSharedPreferences("fendano_sensor", Context.MODE_PRIVATE)
                            .edit().putString("device", address).apply();
                    // Drops any existing GATT connection before update() runs with the new
                    // address.
                    sensor.disconnectGatt();
                    sensor.update();
                }
                break;
            }
            case 1:
                if (!((BleSensorMonitor) target).paused) {
                    ((Runnable) payload).run();
                }
                break;
            case 2: {
                SensorScanCallback callback = (SensorScanCallback) target;
                BleSensorMonitor sensor = callback.sensor;
                // Drops results from a scan callback that is no longer the monitor's current one.
                if (callback == sensor.scanCallback) {
                    BleSensorMonitor.handleScanResult(sensor, (android.bluetooth.le.ScanResult) payload);
                }
                break;
            }
            case 3: {
                SensorScanCallback callback = (SensorScanCallback) target;
                BleSensorMonitor sensor = callback.sensor;
                if (callback == sensor.scanCallback) {
                    for (android.bluetooth.le.ScanResult result : (List<android.bluetooth.le.ScanResult>) payload) {
                        BleSensorMonitor.handleScanResult(sensor, result);
                    }
                }
                break;
            }
            case 4:
                MainActivity.continueRecording((MainActivity) target, (WritingService) payload);
                break;
            case 5:
                VoiceEngine.postToMain((VoiceEngine) target, (Runnable) payload);
                break;
            default: {
                // Runs the work, then frees its slot in the bounded executor.
                BoundedExecutor executor = (BoundedExecutor) target;
                Runnable work = (Runnable) payload;
                try {
                    work.run();
                } finally {
                    // The finally block releases the slot even if the work throws. Locking the
                    // BoundedExecutor matches its synchronized tryExecute, so both see one
                    // consistent count.
                    synchronized (executor) {
                        executor.activeCount--;
                    }
                }
            }
        }
    }
}
