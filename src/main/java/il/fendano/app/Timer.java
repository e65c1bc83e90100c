/*
 * Keeps a countdown. setMinutes clamps minutes to 0–240 (300 gives 240) and restarts only when the
 * duration changes. Both start methods clear pending, and a zero duration sets the deadline to 0.
 */
package il.fendano.app;

public final class Timer {
    public long durationMillis;
    public long deadline;
    public boolean pending;

    public final void setMinutes(int minutes, long now) {
        long updated = Math.max(0, Math.min(240, minutes)) * 60000L;
        if (updated != durationMillis) {
            durationMillis = updated;
            start(now);
        }
    }

    public final void start(long now) {
        pending = false;
        deadline = durationMillis == 0 ? 0 : now + durationMillis;
    }

    public final void restartTenMinutes(long now) {
        pending = false;
        deadline = durationMillis == 0 ? 0 : now + 600000L;
    }
}
