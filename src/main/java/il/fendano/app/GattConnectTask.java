/*
 * Handles a GATT connection-state change. It ignores callbacks for a gatt that is no longer the
 * monitor's current one. It disconnects on a failed status or any state other than connected, and
 * otherwise starts service discovery, disconnecting if discovery cannot start or throws.
 */
package il.fendano.app;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public final class GattConnectTask implements Runnable {
    public final GattCallbackHandler owner;
    public final BluetoothGatt gatt;
    public final int status;
    public final int newState;
    public GattConnectTask(GattCallbackHandler owner, BluetoothGatt gatt, int status, int newState) {
        this.owner = owner;
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }
    @Override
    public void run() {
        BleSensorMonitor sensor = owner.manager;
        // The identity check drops late callbacks from an earlier connection.
        if (gatt != sensor.gatt) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {
            sensor.disconnectGatt();
            return;
        }
        try {
            if (!gatt.discoverServices()) {
                sensor.disconnectGatt();
            }
        } catch (Exception exception) {
            sensor.disconnectGatt();
        }
    }
}
