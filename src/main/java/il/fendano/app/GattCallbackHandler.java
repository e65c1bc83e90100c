/*
 * Bluetooth GATT callbacks arrive here, and each is wrapped as a Runnable and handed to
 * manager.runOnMain. Connection changes, service discovery and characteristic reads are therefore
 * all handled on the main thread by the task classes. Both read callbacks copy the value before
 * posting, so the queued task works on bytes of its own.
 */
package il.fendano.app;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

public final class GattCallbackHandler extends BluetoothGattCallback {
    public final BleSensorMonitor manager;

    public GattCallbackHandler(BleSensorMonitor manager) {
        this.manager = manager;
    }

    // Older callback form: the value is taken from the characteristic itself.
    @SuppressWarnings("deprecation")
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ignored,
                                     int status) {
        byte[] value = ignored.getValue();
        // The copy keeps the queued task's bytes fixed even if the characteristic's value is
        // replaced before the task runs.
        if (value != null) value = value.clone();
        manager.runOnMain(new GattEventTask(this, gatt, status, value));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ignored,
                                     byte[] value, int status) {
        // The newer callback supplies the value directly, and a null value is passed through as
        // null.
        byte[] owned = value == null ? null : value.clone();
        manager.runOnMain(new GattEventTask(this, gatt, status, owned));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        manager.runOnMain(new GattConnectTask(this, gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        manager.runOnMain(new ServiceReadTask(this, gatt, status));
    }

}
