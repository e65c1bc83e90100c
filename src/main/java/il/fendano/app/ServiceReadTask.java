/*
 * This task is posted by GattCallbackHandler after service discovery. The read it starts finishes
 * later as a kind 0 GattEventTask on the main thread.
 */
package il.fendano.app;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

// Once services are discovered, requests a read of the sensor characteristic;
// any failure closes the connection.
public final class ServiceReadTask implements Runnable {
    public final GattCallbackHandler callback;
    public final BluetoothGatt gatt;
    public final int status;

    public ServiceReadTask(GattCallbackHandler callback, BluetoothGatt gatt, int status) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public void run() {
        BleSensorMonitor manager = callback.manager;
        // A gatt that is no longer the monitor's current one is left alone.
        if (gatt != manager.gatt) return;
        try {
            BluetoothGattService service = gatt.getService(BleSensorMonitor.SERVICE_UUID);
            // A missing service yields a null characteristic, so both cases reach the same check
            // below.
            BluetoothGattCharacteristic characteristic =
                    service == null ? null : service.getCharacteristic(BleSensorMonitor.CHARACTERISTIC_UUID);
            // A false return from readCharacteristic means no read was started, so no read
            // callback would ever arrive to close the connection.
            if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null
                    || !gatt.readCharacteristic(characteristic)) {
                manager.disconnectGatt();
            }
        } catch (Exception e) {
            manager.disconnectGatt();
        }
    }
}
