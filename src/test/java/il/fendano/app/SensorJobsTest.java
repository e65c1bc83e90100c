/*
 * Runs the BLE sensor monitor against Robolectric's Bluetooth shadows. It covers device discovery,
 * the permission and adapter phases, readings from advertisements and from a GATT read, the
 * one-sample-a-minute feed into a running program's context, and forgetting the device.
 * Advertisement bytes are built by the field and inkbird helpers in the standard length, type and
 * data layout. The last test calls JournalCodec.parseBeaconReading directly with service and
 * manufacturer data maps to check each beacon format and the range check.
 */
package il.fendano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Robolectric's Bluetooth shadows play the device: adapter, scan results and the GATT answers. */
public class SensorJobsTest extends AppHarness {
    /**
     * One address advertises the recommended ITH-11-B; the other advertises a BTHome payload.
     */
    static final String INKBIRD = "AA:BB:CC:DD:EE:01";
    static final String OTHER = "AA:BB:CC:DD:EE:02";
    private BluetoothAdapter adapter;

    @Before
    public void device() {
        bluetooth();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        quiet();
        wait(600);
    }

    private JSONObject sensor() throws Exception {
        return state().getJSONObject("sensor");
    }

    /**
     * Writes one advertising data structure: a length byte that counts the type byte plus the
     * data, then the type, then the data.
     */
    private static void field(ByteArrayOutputStream out, int type, byte... data) {
        out.write(data.length + 1);
        out.write(type);
        out.writeBytes(data);
    }

    /** An ITH-11-B advertisement: its name and a 16-byte manufacturer value with the reading at offset 4. */
    private static byte[] inkbird(int tenthsC, int tenthsRh, int battery) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Type 0x09 is the complete local name, which identifies the device as an ITH-11-B.
        field(out, 0x09, "ITH-11-B".getBytes());
        // Type 0xFF manufacturer data starts with a two-byte company identifier, followed by the
        // 16-byte value, so offset 4 of the value is index 6 here. Temperature and humidity are
        // little-endian tenths, with the battery in the next byte; for example, 234 tenths reads
        // back as 23.4.
        byte[] value = new byte[18];
        value[0] = 0x34; value[1] = 0x12;
        value[6] = (byte) tenthsC; value[7] = (byte) (tenthsC >> 8);
        value[8] = (byte) tenthsRh; value[9] = (byte) (tenthsRh >> 8);
        value[10] = (byte) battery;
        field(out, 0xFF, value);
        return out.toByteArray();
    }

    @Test
    public void discoveryListsDevicesAndStops() throws Exception {
        // Discovery lists every advertiser it hears. The ITH-11-B is recommended, while the BTHome
        // device is listed by its format but not recommended.
        act("sensorDiscover", "{}");
        assertTrue(sensor().getBoolean("discovering"));
        assertEquals("searching", sensor().getString("phase"));
        advertise(INKBIRD, inkbird(215, 480, 90));
        ByteArrayOutputStream bthome = new ByteArrayOutputStream();
        // Type 0x16 is service data for a 16-bit UUID, with the UUID sent low byte first and the
        // BTHome payload after it.
        field(bthome, 0x16, (byte) 0xD2, (byte) 0xFC, (byte) 0x40, (byte) 0x02, (byte) 0x34, (byte) 0x08, (byte) 0x03, (byte) 0xBF, (byte) 0x13);
        advertise(OTHER, bthome.toByteArray());
        JSONObject devices = new JSONObject();
        // Devices are keyed by address, so the checks do not depend on list order.
        for (int i = 0; i < sensor().getJSONArray("devices").length(); i++) {
            JSONObject d = sensor().getJSONArray("devices").getJSONObject(i);
            devices.put(d.getString("device"), d);
        }
        assertTrue(devices.getJSONObject(INKBIRD).getBoolean("recommended"));
        assertEquals("BTHome", devices.getJSONObject(OTHER).getString("format"));
        assertFalse(devices.getJSONObject(OTHER).getBoolean("recommended"));
        act("sensorStopDiscovery", "{}");
        assertFalse(sensor().getBoolean("discovering"));
    }

    @Test
    public void discoveryAsksForMissingPermissionsAndRunsOnceGranted() throws Exception {
        // Permissions are denied after the device is selected. After 5.1 seconds the phase is
        // permission, and a discovery request does not start.
        act("sensorSelect", "{\"device\":\"" + INKBIRD + "\"}");
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        wait(5_100);
        assertEquals("permission", sensor().getString("phase"));
        act("sensorDiscover", "{}");
        assertFalse(sensor().getBoolean("discovering"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Granting the permissions and delivering the permission result lets the held-back
        // discovery run once the main looper is idle.
        activity.onRequestPermissionsResult(6, new String[]{Manifest.permission.BLUETOOTH_SCAN}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(sensor().getBoolean("discovering"));
    }

    @Test
    public void selectedDeviceReadingsByAdvertisementAndGattAndIntoTheProgram() throws Exception {
        act("sensorSelect", "{\"device\":\"" + INKBIRD + "\"}");
        // By 2.1 seconds after selection the monitor is listening. The first matching
        // advertisement switches it to receiving, with fresh values.
        wait(2_100);
        assertEquals("listening", sensor().getString("phase"));
        advertise(INKBIRD, inkbird(234, 552, 87));
        JSONObject s = sensor();
        assertEquals("receiving", s.getString("phase"));
        assertEquals(23.4, s.getDouble("temperature"), 0.001);
        assertEquals(55.2, s.getDouble("humidity"), 0.001);
        assertEquals(87, s.getInt("battery"));
        assertTrue(s.getBoolean("fresh"));

        // The check-in is stored with the program, and the reading already held when the program
        // starts becomes its first sample.
        act("start", "{\"countdownEnabled\":false,\"checkIn\":{\"recordedAt\":" + System.currentTimeMillis() + ",\"sleepMinutes\":420,\"lastMealAt\":null}}");
        JSONObject context = session().getJSONObject("context");
        assertEquals(420, context.getJSONObject("checkIn").getInt("sleepMinutes"));
        assertEquals("the fresh reading is the first sample", 1, context.getJSONObject("summary").getInt("sampleCount"));
        // Samples are taken at most once a minute: an advertisement 30 seconds in is not added,
        // but one 61 seconds in is.
        wait(30_000);
        advertise(INKBIRD, inkbird(240, 560, 87));
        assertEquals("one sample a minute", 1, session().getJSONObject("context").getJSONObject("summary").getInt("sampleCount"));
        wait(31_000);
        advertise(INKBIRD, inkbird(250, 570, 87));
        assertEquals(2, session().getJSONObject("context").getJSONObject("summary").getInt("sampleCount"));

        // Seventy seconds without an advertisement make the reading stale. The test then answers
        // the monitor's GATT connection itself, step by step: connected, services found,
        // characteristic read.
        wait(70_000);
        assertEquals("stale", sensor().getString("phase"));
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(INKBIRD)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BleSensorMonitor.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleSensorMonitor.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        idle();
        // The read value holds little-endian tenths at offsets 5 and 7 and the battery at offset
        // 9. So 200 gives 20.0 °C, 500 gives 50.0 %, and 66 is the battery.
        callback.onCharacteristicRead(gatt, characteristic, new byte[]{0, 0, 0, 0, 0, (byte) 200, 0, (byte) 0xF4, 1, 66}, BluetoothGatt.GATT_SUCCESS);
        idle();
        s = sensor();
        assertEquals(20.0, s.getDouble("temperature"), 0.001);
        assertEquals(50.0, s.getDouble("humidity"), 0.001);
        assertEquals(66, s.getInt("battery"));

        act("sensorRetry", "{}");
        // Forgetting the device clears it both from the state and from the fendano_sensor
        // preferences.
        act("sensorForget", "{}");
        assertEquals("", sensor().getString("device"));
        assertNull(activity.getSharedPreferences("fendano_sensor", 0).getString("device", null));
    }

    @Test
    public void phasesForBluetoothOffAndNoBle() throws Exception {
        act("sensorSelect", "{\"device\":\"" + INKBIRD + "\"}");
        // With the adapter off, the phase becomes bluetooth_off. Once the package manager reports
        // no BLE feature, the phase becomes unsupported instead.
        shadowOf(adapter).setEnabled(false);
        wait(5_100);
        assertEquals("bluetooth_off", sensor().getString("phase"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        wait(5_100);
        assertEquals("unsupported", sensor().getString("phase"));
    }

    @Test
    public void beaconFormatsAreReadAndOutOfRangeValuesRefused() {
        // parseBeaconReading takes service data keyed by 16-bit UUID and manufacturer data keyed
        // by company id. It returns a Pair of the reading and the format name, or null.
        HashMap<Integer, byte[]> none = new HashMap<>();
        HashMap<Integer, byte[]> service = new HashMap<>();
        service.put(0xFCD2, new byte[]{0x40, 0x02, 0x34, 0x08, 0x03, (byte) 0xBF, 0x13, 0x01, 0x50});
        Pair bthome = JournalCodec.parseBeaconReading(service, none);
        assertEquals("BTHome", bthome.second);
        SensorReading r = (SensorReading) bthome.first;
        assertEquals(21.0, r.temperature, 0.01);
        assertEquals(50.6, r.humidity, 0.01);
        assertEquals(80, r.battery);

        service.clear();
        // The pvvx and atc records both sit under the same 0x181A UUID, at lengths of 15 and 13
        // bytes, and both are expected to read 21.5 °C.
        byte[] pvvx = new byte[15];
        pvvx[6] = (byte) 0x66; pvvx[7] = 0x08; pvvx[8] = (byte) 0x88; pvvx[9] = 0x13; pvvx[12] = 75;
        service.put(0x181A, pvvx);
        assertEquals("Xiaomi (pvvx)", JournalCodec.parseBeaconReading(service, none).second);
        assertEquals(21.5, ((SensorReading) JournalCodec.parseBeaconReading(service, none).first).temperature, 0.01);

        byte[] atc = new byte[13];
        atc[6] = 0x00; atc[7] = (byte) 0xD7; atc[8] = 48; atc[9] = 70;
        service.put(0x181A, atc);
        SensorReading atcReading = (SensorReading) JournalCodec.parseBeaconReading(service, none).first;
        assertEquals(21.5, atcReading.temperature, 0.01);
        assertEquals(48.0, atcReading.humidity, 0.01);

        service.clear();
        service.put(0xFD3D, new byte[]{84, 0, 90, 5, (byte) (0x80 | 21), 45});
        Pair switchBot = JournalCodec.parseBeaconReading(service, none);
        assertEquals("SwitchBot", switchBot.second);
        assertEquals(21.5, ((SensorReading) switchBot.first).temperature, 0.01);

        HashMap<Integer, byte[]> maker = new HashMap<>();
        // Govee packs both values into one number, temperature tenths times 1000 plus humidity
        // tenths, sent as three big-endian bytes. For example, 215 * 1000 + 480 reads back as 21.5
        // °C and 48.0 %.
        int raw = 215 * 1000 + 480;
        maker.put(0xEC88, new byte[]{0, (byte) (raw >> 16), (byte) (raw >> 8), (byte) raw, 64, 0});
        Pair govee = JournalCodec.parseBeaconReading(new HashMap<>(), maker);
        assertEquals("Govee", govee.second);
        assertEquals(21.5, ((SensorReading) govee.first).temperature, 0.01);
        assertEquals(48.0, ((SensorReading) govee.first).humidity, 0.01);

        service.clear();
        // The same BTHome layout with a temperature above the accepted range returns null instead
        // of a reading.
        service.put(0xFCD2, new byte[]{0x40, 0x02, (byte) 0x58, 0x1B, 0x03, (byte) 0xBF, 0x13});
        assertNull("70 °C is out of range", JournalCodec.parseBeaconReading(service, none));
    }
}
