/*
 * This Runnable carries two kinds of main-thread work, chosen by kind. Kind 0 finishes a
 * characteristic read for the sensor monitor, and kind 1 forwards a phase report to
 * VoiceEngine.reportPhase. The generic fields change meaning by kind: data holds the gatt or a
 * phase string, and payload holds the byte array or a status string.
 */
package il.fendano.app;

import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import java.io.Serializable;

public final class GattEventTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object data;
    public final int code;
    public final Serializable payload;

    public GattEventTask(GattCallbackHandler callback, BluetoothGatt gatt, int status, byte[] value) {
        this.kind = 0;
        this.owner = callback;
        this.data = gatt;
        this.code = status;
        this.payload = value;
    }

    public GattEventTask(VoiceEngine engine, int current, String phase, String status) {
        this.kind = 1;
        this.owner = engine;
        this.code = current;
        this.data = phase;
        this.payload = status;
    }

    @Override
    public void run() {
        if (kind == 0) {
            BleSensorMonitor manager = ((GattCallbackHandler) owner).manager;
            // Identity check that drops results from a connection the monitor has already replaced
            // or closed.
            if ((BluetoothGatt) data != manager.gatt) return;
            SensorReading reading = null;
            if (code == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = (byte[]) payload;
                // The value needs at least 10 bytes, and parsing starts at offset 5; a 9-byte
                // value gives no reading.
                if (value != null && value.length >= 10) {
                    reading = SensorReading.parse(value, 5);
                }
            }
            if (reading != null) {
                manager.onReading(reading, SystemClock.elapsedRealtime(), manager.rssi);
            }
            // The connection is dropped after every read result, successful or not, so each
            // connection yields at most one reading.
            manager.disconnectGatt();
            return;
        }
        VoiceEngine.reportPhase((VoiceEngine) owner, code, (String) data, (String) payload);
    }
}
