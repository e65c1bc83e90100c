/*
 * Applies an enabled setting to the sensor monitor only when it changes, ending discovery when
 * disabling and then calling update(). Setting the current value again does nothing.
 */
package il.fendano.app;

public final class SensorEnabledTask implements Runnable {
    public final BleSensorMonitor sensor;
    public final boolean enabled;
    public SensorEnabledTask(BleSensorMonitor sensor, boolean enabled) {
        this.sensor = sensor;
        this.enabled = enabled;
    }
    @Override
    public void run() {
        if (sensor.enabled != enabled) {
            sensor.enabled = enabled;
            if (!enabled) {
                sensor.discovering = false;
            }
            sensor.update();
        }
    }
}
