/*
 * Holds one checked temperature, humidity and battery reading. create checks ranges and rounds to
 * one decimal, and parse decodes a five-byte record. Both return null for values out of range.
 */
package il.fendano.app;

public final class SensorReading {
    public final double temperature;
    public final double humidity;
    public final int battery;

    public SensorReading(double temperature, double humidity, int battery) {
        this.temperature = temperature;
        this.humidity = humidity;
        this.battery = battery;
    }

    public static SensorReading create(double temperature, double humidity, int battery) {
        if (Double.isNaN(temperature) || Double.isNaN(humidity) ||
                temperature < -40 || temperature > 60 || humidity < 0 || humidity > 100 || battery > 100) {
            return null;
        }
        // Rounds to tenths: 21.46 becomes Math.round(214.6) = 215, then 21.5.
        return new SensorReading(Math.round(temperature * 10) / 10.0,
                Math.round(humidity * 10) / 10.0, battery < 0 ? -1 : battery);
    }

    // Little-endian: signed temperature and humidity in tenths, then battery percent.
    public static SensorReading parse(byte[] data, int offset) {
        // data must hold five bytes from offset. The short cast restores the sign, so bytes 0x9C
        // 0xFF give -100, which is -10.0.
        short rawTemperature = (short) (((data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)));
        // Humidity is unsigned, so any raw value above 1000 fails the range check.
        int rawHumidity = (data[offset + 2] & 0xff) | ((data[offset + 3] & 0xff) << 8);
        int battery = data[offset + 4] & 0xff;
        if (rawTemperature < -400 || rawTemperature > 600 || rawHumidity > 1000 || battery > 100) {
            return null;
        }
        return new SensorReading(rawTemperature / 10.0, rawHumidity / 10.0, battery);
    }
}
