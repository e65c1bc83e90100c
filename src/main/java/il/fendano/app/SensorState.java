/*
 * Publishes one sensor-monitor moment as a single final object, so a reader gets json, reading,
 * time and scanning together from one reference.
 */
package il.fendano.app;

/** One published snapshot of the sensor monitor: its state JSON, the reading and when it was taken, and whether a scan runs. */
public final class SensorState {
    public final String json;
    /** elapsedRealtime of the reading. */
    public final long time;
    public final SensorReading reading;
    public final boolean scanning;

    public SensorState(String json, long time, SensorReading reading, boolean scanning) {
        this.json = json;
        this.time = time;
        this.reading = reading;
        this.scanning = scanning;
    }
}
