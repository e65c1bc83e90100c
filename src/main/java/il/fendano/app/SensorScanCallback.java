/*
 * Forwards scan callbacks to the main thread through runOnMain and passes this callback along, so
 * handlers can drop results once the monitor has replaced it. Scan failures go to UiTask kind 0.
 */
package il.fendano.app;

import android.bluetooth.le.ScanCallback;

import java.util.List;

public final class SensorScanCallback extends ScanCallback {
    public final BleSensorMonitor sensor;
    public SensorScanCallback(BleSensorMonitor sensor) {
        this.sensor = sensor;
    }
    @Override
    public void onScanResult(int type, android.bluetooth.le.ScanResult result) {
        sensor.runOnMain(new DispatchTask(this, result, 2));
    }
    @Override
    public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
        sensor.runOnMain(new DispatchTask(this, results, 3));
    }
    @Override
    public void onScanFailed(int code) {
        sensor.runOnMain(new UiTask(this, 0));
    }
}
