/*
 * Watches for one Bluetooth LE temperature and humidity sensor and keeps its latest reading,
 * status and nearby-device list. A main-looper poll loop (pollTask calling update) decides on each
 * tick whether to scan, open a GATT connection or just report a phase, and each change is
 * published as an immutable SensorState snapshot. Scan results enter through handleScanResult,
 * which fills the discovery list and passes readings from the saved address to onReading, which
 * stores them and relays them to WritingService. The control methods start, stop, refresh and
 * setAddress run their work through runOnMain, so their field changes happen on the same looper as
 * the poll loop. The chosen address is persisted under the "device" key of the "fendano_sensor"
 * preferences.
 */
package il.fendano.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BleSensorMonitor {

    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");

    public final Context context;
    public final SensorListener listener;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BluetoothAdapter adapter;
    /**
     * Keyed by device address in first-seen order, so the published "devices" array keeps a stable
     * order; handleScanResult adds at most 20 entries.
     */
    public final LinkedHashMap<String, JSONObject> devices = new LinkedHashMap<>();
    public BluetoothLeScanner scanner;
    public SensorScanCallback scanCallback;
    public BluetoothGatt gatt;

    public String address = "";
    /**
     * Published as "phase"; the values set here are idle, unsupported, searching, receiving,
     * listening, stale, permission, bluetooth_off, location_off and error.
     */
    public String phase = "idle";
    public String message = "בחר את מד הלחות שלך כדי להתחיל";
    /**
     * Either "discover" or the saved address; update compares it with the wanted target and
     * restarts the scan when they differ.
     */
    public String scanTarget = "";
    public int rssi;

    public boolean enabled;
    public boolean paused;
    public boolean scanning;
    public boolean discovering;
    /**
     * All timestamps below are SystemClock.elapsedRealtime milliseconds; the negative starting
     * values make the 7 s scan and 60 s connect throttles pass on the first check.
     */
    public long discoverUntil;
    public long retryAfter;
    public long lastScanStart = -10_000L;
    public long lastConnect = -60_000L;
    public long lastConnectAttempt;
    public long lastFetchAttempt;

    /**
     * True when readings came from the 16-byte manufacturer layout, false after a beacon-format
     * reading; while false, update opens no GATT connection and the published model is empty.
     */
    public boolean modelKnown = true;
    public SensorReading reading;
    public long readingTime;
    public long receivedAt;
    /**
     * Replaced as a whole, never mutated, so getState can read a consistent snapshot from another
     * thread.
     */
    public volatile SensorState state = new SensorState("{}", 0L, null, false);

    public final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                update();
                // Polls every 2 s while a scan runs and every 5 s otherwise; once paused is set
                // the chain is not re-posted, so start has to post it again.
                handler.postDelayed(this, scanning ? 2_000L : 5_000L);
            }
        }
    };

    public final StateReceiver stateReceiver;

    /**
     * enabled starts false, so the first poll only publishes the idle phase until start is called.
     */
    public BleSensorMonitor(Context context, SensorListener listener) {
        this.context = context;
        this.listener = listener;
        stateReceiver = new StateReceiver(this);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        address = context.getSharedPreferences("fendano_sensor", Context.MODE_PRIVATE)
                .getString("device", "");
        try {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The three-argument overload with an export flag exists only from API 33;
            // registration failures are swallowed and the monitor works without the receiver.
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED);
            else context.registerReceiver(stateReceiver, filter);
        } catch (Exception ignored) {
        }
        // Publishing before the first poll gives getState a full snapshot instead of the empty
        // "{}".
        publishState();
        handler.post(pollTask);
    }

    public final void runOnMain(Runnable action) {
        // Runs inline when already on the main looper, so callers there see the change at once;
        // from other threads the work is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else handler.post(action);
    }

    public static String[] missingPermissions(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        // API 31 and above need both nearby-device permissions; older versions need fine location
        // for scanning. An empty result means everything is granted.
        String[] required = Build.VERSION.SDK_INT >= 31
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : required) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        return missing.toArray(new String[0]);
    }

    public final void start() {
        runOnMain(() -> {
            enabled = true;
            paused = false;
            // Removing the pending poll first keeps a single poll chain even if start is called
            // repeatedly.
            handler.removeCallbacks(pollTask);
            handler.post(pollTask);
        });
    }

    public final void stop() {
        runOnMain(() -> {
            // paused is set first so an already queued pollTask neither runs update nor
            // reschedules itself.
            paused = true;
            enabled = false;
            discovering = false;
            retryAfter = 0L;
            stopScan();
            disconnectGatt();
            setPhase("idle", address.isEmpty() ? "בחר את החיישן שלך כדי להתחיל" : "החיישן שמור. הקליטה תתחדש בפתיחת האפליקציה או בזמן כתיבה.");
        });
    }

    public final void refresh() {
        runOnMain(() -> {
            // Resetting the backoff and throttle timestamps lets the update below start a scan
            // and, if needed, a connection immediately instead of waiting up to 60 s.
            retryAfter = 0L;
            lastScanStart = -10_000L;
            lastConnect = -60_000L;
            lastConnectAttempt = 0L;
            stopScan();
            disconnectGatt();
            update();
        });
    }

    public final void setAddress(String value) {
        runOnMain(() -> {
            if (value == null) return;
            // For example " aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF"; checkBluetoothAddress
            // accepts only uppercase, colon-separated form, so normalising comes first.
            String normalized = value.replace('-', ':').trim().toUpperCase(Locale.ROOT);
            if (normalized.isEmpty()) {
                address = "";
                devices.clear();
                stopScan();
                disconnectGatt();
                setPhase("idle", "בחר את המכשיר שלך כדי להפעיל מדידה אוטומטית");
                return;
            }
            // Null and malformed values leave the current selection untouched.
            if (!BluetoothAdapter.checkBluetoothAddress(normalized)) return;
            address = normalized;
            discovering = false;
            devices.clear();
            // The previous sensor's reading and throttle times are cleared so its data is never
            // shown for the new address and the new one is scanned and fetched at once.
            reading = null;
            readingTime = 0L;
            receivedAt = 0L;
            retryAfter = 0L;
            lastScanStart = -10_000L;
            lastConnect = -60_000L;
            lastConnectAttempt = 0L;
            lastFetchAttempt = 0L;
            stopScan();
            disconnectGatt();
            context.getSharedPreferences("fendano_sensor", Context.MODE_PRIVATE)
                    .edit().putString("device", normalized).apply();
            update();
        });
    }

    /**
     * Age and freshness are computed at read time because the stored snapshot has no clock.
     * Example: reading at 100 000 ms, now 170 000 ms gives ageMs 70 000, fresh false, and a
     * "receiving" phase is reported as "stale". With no reading ageMs is -1.
     */
    public final JSONObject getState() {
        SensorState current = state;
        try {
            JSONObject result = new JSONObject(current.json);
            long age = current.reading == null ? -1L : Math.max(0L, SystemClock.elapsedRealtime() - current.time);
            boolean fresh = age >= 0L && age <= 60_000L && result.optBoolean("scanning");
            result.put("ageMs", age).put("fresh", fresh);
            if ("receiving".equals(result.optString("phase")) && !fresh) {
                result.put("phase", "stale").put("message", "לא התקבלה מדידה עדכנית. מקרבים את החיישן ובודקים את הסוללות.");
            }
            return result;
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * battery is left out when negative; on a JSONException the previous snapshot stays in place.
     */
    public final void publishState() {
        try {
            JSONArray discovered = new JSONArray();
            for (JSONObject item : devices.values()) discovered.put(item);
            JSONObject result = new JSONObject()
                    .put("model", modelKnown ? "ITH-11-B" : "")
                    .put("device", address)
                    .put("phase", phase)
                    .put("message", message)
                    .put("scanning", scanning)
                    .put("discovering", discovering)
                    .put("devices", discovered)
                    .put("receivedAt", receivedAt)
                    .put("rssi", rssi);
            if (reading != null) {
                result.put("temperature", reading.temperature).put("humidity", reading.humidity);
                if (reading.battery >= 0) result.put("battery", reading.battery);
            }
            state = new SensorState(result.toString(), readingTime, reading, scanning);
        } catch (JSONException ignored) {
        }
    }

    public final void setPhase(String value, String text) {
        phase = value;
        message = text;
        publishState();
    }

    /**
     * Checks run in a fixed order and each failing one sets its phase and returns: paused,
     * disabled, no BLE support, nothing to scan, missing permissions, adapter off, location off on
     * old Android. Only after all of them are scanning and GATT fetching managed.
     */
    public final void update() {
        if (paused) return;
        long now = SystemClock.elapsedRealtime();
        if (discovering && now >= discoverUntil) discovering = false;
        // A GATT handle is dropped once more than 12 s have passed since lastConnectAttempt.
        if (gatt != null && now - lastConnectAttempt > 12_000L) disconnectGatt();
        if (!enabled) {
            stopScan();
            disconnectGatt();
            setPhase("idle", address.isEmpty() ? "בחר את החיישן שלך כדי להתחיל" : "החיישן שמור. הקליטה תתחדש בפתיחת האפליקציה או בזמן כתיבה.");
            return;
        }
        if (adapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            stopScan();
            setPhase("unsupported", "המכשיר אינו תומך בחיישני Bluetooth LE");
            return;
        }
        if (address.isEmpty() && !discovering) {
            stopScan();
            setPhase("idle", devices.isEmpty() ? "בחר את החיישן שלך כדי להתחיל" : "בחר את החיישן מהרשימה");
            return;
        }
        if (missingPermissions(context).length > 0) {
            stopScan();
            disconnectGatt();
            setPhase("permission", "נדרשת הרשאה לחיפוש חיישן. לחץ על חיפוש ואשר את ההרשאה.");
            return;
        }
        try {
            if (!adapter.isEnabled()) {
                stopScan();
                disconnectGatt();
                setPhase("bluetooth_off", "הבלוטות׳ כבוי. הפעל אותו כדי לקלוט את החיישן.");
                return;
            }
            // On API 30 and below, scanning also needs a GPS or network location provider to be
            // switched on.
            if (Build.VERSION.SDK_INT <= 30) {
                LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (location != null && !location.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && !location.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    stopScan();
                    setPhase("location_off", "בגרסת Android הזאת יש להפעיל שירותי מיקום לצורך חיפוש בלוטות׳. האפליקציה אינה אוספת מיקום.");
                    return;
                }
            }
            String desiredTarget = discovering ? "discover" : address;
            if (scanning && !desiredTarget.equals(scanTarget)) stopScan();
            // A new scan waits for the backoff and for 7 s after the previous start. Example: a
            // scan started at 50 000 ms and stopped at 52 000 ms can restart at 57 000 ms.
            if (!scanning && now >= Math.max(retryAfter, lastScanStart + 7_000L)) {
                startScan(desiredTarget);
            }
            if (!scanning && now < retryAfter) {
                setPhase("error", "החיפוש מתחדש אוטומטית אחרי הפסקה קצרה של Android.");
                return;
            }
            // receiving needs a reading no older than 60 s and a running scan; otherwise it is
            // listening before any reading and stale after one.
            if (discovering) setPhase("searching", scanning ? "מחפש מדי טמפרטורה ולחות בקרבת מקום…" : "מכין חיפוש חדש…");
            else if (reading != null && now - readingTime <= 60_000L && scanning) setPhase("receiving", "מתקבלות מדידות מהחיישן");
            else setPhase(reading == null ? "listening" : "stale",
                    reading == null ? "ממתין למדידה מהחיישן שבחרת…" : "לא התקבלה מדידה עדכנית. מקרבים את החיישן ובודקים את הסוללות.");
            // Fetches over GATT only for the known layout and a saved address when the reading is
            // missing or older than 60 s, at most once per 15 s fetch window and once per 60 s
            // connect window.
            if (modelKnown && !discovering && !address.isEmpty() && (reading == null || now - readingTime > 60_000L)
                    && now - lastFetchAttempt > 15_000L && now - lastConnect >= 60_000L) connectGatt(now);
        } catch (SecurityException error) {
            stopScan();
            disconnectGatt();
            setPhase("permission", "יש לאשר גישה למכשירים בקרבת מקום בהגדרות האפליקציה.");
        } catch (Exception error) {
            stopScan();
            retryAfter = now + 15_000L;
            setPhase("error", "החיפוש הופסק. ננסה שוב אוטומטית; אפשר גם ללחוץ על ניסיון נוסף.");
        }
    }

    /**
     * If the platform returns no scanner, scanning stays false and the next poll tries again.
     */
    public final void startScan(String target) {
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        SensorScanCallback callback = new SensorScanCallback(this);
        // Discovery scans unfiltered at low latency; a targeted scan filters on the saved address
        // at low power. A report delay of 0 delivers each result as it arrives.
        List<ScanFilter> filters = discovering ? null
                : Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(address).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(discovering ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER)
                .setReportDelay(0L)
                .build();
        scanCallback = callback;
        scanTarget = target;
        lastScanStart = SystemClock.elapsedRealtime();
        scanning = true;
        scanner.startScan(filters, settings, callback);
    }

    /**
     * Fields are cleared before the platform call, so the monitor counts as stopped even if
     * stopScan throws.
     */
    public final void stopScan() {
        SensorScanCallback callback = scanCallback;
        scanCallback = null;
        scanning = false;
        scanTarget = "";
        if (scanner != null && callback != null) {
            try {
                scanner.stopScan(callback);
            } catch (Exception ignored) {
            }
        }
        scanner = null;
    }

    public static void handleScanResult(BleSensorMonitor monitor, ScanResult result) {
        if (result == null || result.getScanRecord() == null) return;
        long now = SystemClock.elapsedRealtime();
        long timestamp = result.getTimestampNanos() / 1_000_000L;
        // getTimestampNanos counts from boot like elapsedRealtime. Results more than 1 s in the
        // future or more than 60 s old are ignored, for example a timestamp of 430 000 ms against
        // now 500 000 ms.
        if (timestamp <= 0L || timestamp > now + 1_000L || now - timestamp > 60_000L) return;
        try {
            String found = result.getDevice().getAddress();
            String advertisedName = result.getScanRecord().getDeviceName();
            // The name in the advertisement wins over the device's cached name.
            String name = advertisedName == null ? result.getDevice().getName() : advertisedName;
            boolean saved = found.equals(monitor.address);
            String model = name == null ? "" : name.trim();
            // A device advertising the fixed model name skips beacon parsing; other devices are
            // passed to JournalCodec, whose Pair holds the SensorReading first and a format label
            // second.
            boolean inkbirdName = model.equalsIgnoreCase("ITH-11-B");
            Pair parsed = null;
            if (!inkbirdName) {
                HashMap<Integer, byte[]> serviceData = serviceDataBytes(result.getScanRecord());
                HashMap<Integer, byte[]> manufacturerData = new HashMap<>();
                try {
                    SparseArray<byte[]> entries = result.getScanRecord().getManufacturerSpecificData();
                    if (entries != null) {
                        for (int index = 0; index < entries.size(); index++) {
                            manufacturerData.put(entries.keyAt(index), entries.valueAt(index));
                        }
                    }
                } catch (Exception ignored) {
                }
                parsed = JournalCodec.parseBeaconReading(serviceData, manufacturerData);
            }
            // A device is kept if it is the saved one, has the model name, or carries a parsable
            // beacon reading.
            boolean compatible = saved || inkbirdName || parsed != null;
            if (!compatible) return;
            // Devices already listed keep being refreshed after the list reaches 20 entries; only
            // new ones are refused.
            if (monitor.discovering && (monitor.devices.containsKey(found) || monitor.devices.size() < 20)) {
                // Shows the model name, else the advertised name, else the beacon format label.
                String displayName = inkbirdName ? "ITH-11-B"
                        : !model.isEmpty() || parsed == null ? model : (String) parsed.second;
                monitor.devices.put(found, new JSONObject()
                        .put("device", found)
                        .put("name", displayName)
                        .put("format", inkbirdName ? "INKBIRD" : parsed == null ? "" : (String) parsed.second)
                        .put("recommended", inkbirdName)
                        .put("rssi", result.getRssi()));
                monitor.publishState();
            }
            if (!saved) return;
            if (parsed != null) {
                // Readings from a recognised beacon format rather than the ITH-11-B layout
                monitor.modelKnown = false;
                // Math.min clamps timestamps up to 1 s ahead of now back to now.
                monitor.onReading((SensorReading) parsed.first, Math.min(now, timestamp), result.getRssi());
                return;
            }
            SparseArray<byte[]> values = result.getScanRecord().getManufacturerSpecificData();
            // Fallback for the saved device: the first 16-byte manufacturer entry that
            // SensorReading.parse accepts from offset 4 is used and marks the layout as known.
            for (int index = 0; index < values.size(); index++) {
                int id = values.keyAt(index);
                byte[] value = values.valueAt(index);
                SensorReading parsedManufacturerReading =
                        value != null && value.length == 16 && id >= 0 && id <= 0xffff
                                ? SensorReading.parse(value, 4) : null;
                if (parsedManufacturerReading != null) {
                    monitor.modelKnown = true;
                    monitor.onReading(parsedManufacturerReading, Math.min(now, timestamp), result.getRssi());
                    return;
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static HashMap<Integer, byte[]> serviceDataBytes(ScanRecord record) {
        HashMap<Integer, byte[]> result = new HashMap<>();
        try {
            Map<ParcelUuid, byte[]> serviceData = record.getServiceData();
            if (serviceData != null) {
                for (Map.Entry<ParcelUuid, byte[]> entry : serviceData.entrySet()) {
                    UUID uuid = entry.getKey().getUuid();
                    // Keep only 16-bit UUIDs on the Bluetooth base UUID, keyed by their short form
                    if (uuid.getLeastSignificantBits() == 0x800000805f9b34fbL
                            && (uuid.getMostSignificantBits() & ~0xffff00000000L) == 0x1000L) {
                        // Example: 0000fff0-0000-1000-8000-00805f9b34fb has the upper half
                        // 0x0000fff000001000, masking leaves 0x1000, and the key is 0xfff0.
                        result.put((int) (uuid.getMostSignificantBits() >>> 32 & 0xffffL), entry.getValue());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public final void onReading(SensorReading value, long time, int signal) {
        // Readings older than the stored one are dropped so results arriving out of order cannot
        // roll it back; an equal timestamp is accepted.
        if (time < readingTime || address.isEmpty()) return;
        reading = value;
        readingTime = time;
        // Converts boot time to wall-clock time. Example: wall clock 1 000 000, elapsed now 200
        // 000 and reading at 195 000 give receivedAt 995 000.
        receivedAt = System.currentTimeMillis() - Math.max(0L, SystemClock.elapsedRealtime() - time);
        rssi = signal;
        phase = "receiving";
        message = "מתקבלות מדידות מהחיישן";
        publishState();
        WritingService.relayCreateEvent(listener.service, value, address, receivedAt);
    }

    /**
     * Only one connection at a time. Both timestamps are set before connecting so a failed attempt
     * still counts toward the 12 s and 60 s windows.
     */
    public final void connectGatt(long now) {
        if (gatt != null) return;
        lastConnect = now;
        lastConnectAttempt = now;
        GattCallbackHandler callback = new GattCallbackHandler(this);
        try {
            gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception ignored) {
            // A failed connect attempt clears any partial handle so the next poll starts cleanly.
            disconnectGatt();
        }
    }

    public final void disconnectGatt() {
        BluetoothGatt current = gatt;
        // The field is cleared first, and disconnect and close each have their own try so close
        // still runs if disconnect throws.
        gatt = null;
        if (current != null) {
            try {
                current.disconnect();
            } catch (Exception ignored) {
            }
            try {
                current.close();
            } catch (Exception ignored) {
            }
        }
    }
}
