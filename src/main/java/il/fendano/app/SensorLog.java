/*
 * Keeps the sensor samples of one session as JSON, plus an optional check-in object and a limited
 * flag. fromJson rebuilds a log from stored JSON after normalizeSamples has checked and copied it.
 * add appends new readings no more than once a minute, and toJson writes out only samples up to an
 * accepted elapsed time. The validators throw JSONException on any bad field; fromJson swallows it
 * and returns an empty log.
 */
package il.fendano.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SensorLog {
    public final JSONArray samples = new JSONArray();
    /**
     * The normalized check-in, or null; toJson writes null as JSON null.
     */
    public JSONObject checkIn;
    /**
     * Set when the 1440-sample cap rejects a reading, and never cleared.
     */
    public boolean limited;
    /**
     * Starts a minute below zero so a first sample at elapsedMs 0 passes the 60 s spacing check (0
     * - (-60000) = 60000).
     */
    public long lastElapsedMs = -60_000L;
    /**
     * Wall-clock time of the newest sample; a new sample must be strictly later.
     */
    public long observedAt;

    public static SensorLog fromJson(JSONObject value, long sessionMs) {
        SensorLog log = new SensorLog();
        // Null input gives an empty log.
        if (value == null) return log;
        try {
            JSONObject normalized = normalizeSamples(value, sessionMs);
            log.checkIn = normalized.optJSONObject("checkIn");
            log.limited = normalized.optBoolean("limited");
            JSONArray samples = normalized.getJSONArray("samples");
            for (int index = 0; index < samples.length(); index++) {
                JSONObject sample = samples.getJSONObject(index);
                log.samples.put(sample);
                // Normalization keeps elapsedMs nondecreasing, so after the loop this holds the
                // largest value, and add continues its spacing from there.
                log.lastElapsedMs = sample.getLong("elapsedMs");
                log.observedAt = sample.getLong("observedAt");
            }
        } catch (JSONException ignored) {
        }
        return log;
    }

    // Keeps at most one sample per minute of session time, up to 1440 samples.
    public void add(SensorReading reading, String device, long observedAt, long elapsedMs) {
        // For example, with lastElapsedMs at 120000 a reading at 179999 is dropped and one at
        // 180000 is kept.
        if (reading == null || elapsedMs < 0 || observedAt <= this.observedAt ||
                elapsedMs - lastElapsedMs < 60_000L) return;
        // A full log drops the reading and marks itself limited rather than evicting old samples.
        if (samples.length() >= 1440) {
            limited = true;
            return;
        }
        try {
            JSONObject sample = new JSONObject().put("elapsedMs", elapsedMs)
                    .put("observedAt", observedAt)
                    .put("temperature", reading.temperature)
                    .put("humidity", reading.humidity)
                    .put("device", device);
            // Battery is left out when negative, and SensorReading stores an unknown battery as
            // -1.
            if (reading.battery >= 0) sample.put("battery", reading.battery);
            samples.put(sample);
            // The spacing and ordering state moves only after the sample was added.
            lastElapsedMs = elapsedMs;
            this.observedAt = observedAt;
        } catch (JSONException ignored) {
        }
    }

    public JSONObject toJson(long acceptedElapsedMs) throws JSONException {
        JSONArray accepted = new JSONArray();
        for (int index = 0; index < samples.length(); index++) {
            // Samples past acceptedElapsedMs are left out of the output but stay in the log.
            if (samples.getJSONObject(index).getLong("elapsedMs") <= acceptedElapsedMs) {
                accepted.put(samples.get(index));
            }
        }
        return new JSONObject().put("version", 1)
                .put("checkIn", checkIn == null ? JSONObject.NULL : checkIn)
                .put("samples", accepted).put("limited", limited);
    }

    /**
     * Needs an actual JSON number, so a string such as "5" fails. The number must be finite,
     * within [min, max], and whole when integer is set: 12.5 fails an integer check and 12.0
     * passes. A missing key throws from get.
     */
    public static double checkNumber(JSONObject source, String key, double min, double max, boolean integer)
            throws JSONException {
        Object value = source.get(key);
        if (!(value instanceof Number)) throw new JSONException("context number: " + key);
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < min || number > max || integer && number != Math.floor(number)) {
            throw new JSONException("context range: " + key);
        }
        return number;
    }

    public static JSONObject normalizeCheckIn(JSONObject value, long maximumMs) throws JSONException {
        if (value == null) return null;
        long recordedAt = (long) checkNumber(value, "recordedAt", 1, maximumMs, true);
        JSONObject checkIn = new JSONObject().put("recordedAt", recordedAt);
        // isNull is true for both a missing key and JSON null, so either becomes JSON null here.
        checkIn.put("sleepMinutes", value.isNull("sleepMinutes") ? JSONObject.NULL :
                (int) checkNumber(value, "sleepMinutes", 0, 1_440, true));
        checkIn.put("lastMealAt", value.isNull("lastMealAt") ? JSONObject.NULL :
                (long) checkNumber(value, "lastMealAt", Math.max(1, recordedAt - 172_800_000L), recordedAt, true));
        return checkIn;
    }

    public static JSONObject normalizeSamples(JSONObject value, long sessionMs) throws JSONException {
        if (checkNumber(value, "version", 1, 1, true) != 1) throw new JSONException("context version");
        // A checkIn that is present, not null and not an object is rejected, because optJSONObject
        // below would treat it as absent.
        if (value.has("checkIn") && !value.isNull("checkIn") && !(value.get("checkIn") instanceof JSONObject)) {
            throw new JSONException("checkIn object");
        }
        JSONObject checkIn = normalizeCheckIn(value.optJSONObject("checkIn"), 30_000_000_000_000L);
        JSONArray source = value.getJSONArray("samples");
        JSONArray samples = new JSONArray();
        // The same 1440 cap as add, so a stored log never holds more than add could build.
        if (source.length() > 1440) throw new JSONException("too many samples");
        long lastElapsed = -1;
        for (int index = 0; index < source.length(); index++) {
            JSONObject sample = source.getJSONObject(index);
            long elapsed = (long) checkNumber(sample, "elapsedMs", 0, sessionMs, true);
            // Equal elapsed times are allowed; only a decrease fails.
            if (elapsed < lastElapsed) throw new JSONException("sample order");
            Object device = sample.get("device");
            // Device must be six colon-separated hex pairs, in either case.
            if (!(device instanceof String) || !((String) device).matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")) {
                throw new JSONException("device address");
            }
            JSONObject normalized = new JSONObject().put("elapsedMs", elapsed)
                    .put("observedAt", (long) checkNumber(sample, "observedAt", 1, 30_000_000_000_000L, true))
                    .put("temperature", checkNumber(sample, "temperature", -40, 60, false))
                    .put("humidity", checkNumber(sample, "humidity", 0, 100, false))
                    .put("device", device);
            // Battery is optional but, when present, must be a whole number from 0 to 100.
            if (sample.has("battery")) normalized.put("battery", (int) checkNumber(sample, "battery", 0, 100, true));
            samples.put(normalized);
            lastElapsed = elapsed;
        }
        // limited may be absent, which becomes false, but if present it must be a boolean.
        if (value.has("limited") && !(value.get("limited") instanceof Boolean)) throw new JSONException("limited boolean");
        return new JSONObject().put("version", 1)
                .put("checkIn", checkIn == null ? JSONObject.NULL : checkIn)
                .put("samples", samples).put("limited", value.optBoolean("limited"));
    }
}
