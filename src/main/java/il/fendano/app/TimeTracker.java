/*
 * Converts elapsed session time into whole minutes and reports a minute boundary at most once. A
 * report happens only within 5 s of the boundary while the session is visible and focused. reset
 * must run before the first observe because sessionKey starts null.
 */
package il.fendano.app;

/** Reports, per session key, when a new minute has just begun while the session is visible and focused. */
public final class TimeTracker {
    public String sessionKey;
    public long lastMinute;
    /**
     * pendingMinute is -1 whenever no boundary is awaiting a report.
     */
    public long pendingMinute;

    public final void reset(long elapsed, String key) {
        sessionKey = key;
        // Negative elapsed values count as minute 0.
        lastMinute = Math.max(0, elapsed) / 60_000L;
        pendingMinute = -1L;
    }

    public final boolean observe(String key, long elapsed, boolean visible,
            boolean activeFocused, boolean openAfterTick) {
        long minute = Math.max(0, elapsed) / 60_000L;
        // A new session key restarts tracking and reports nothing on that call.
        if (!sessionKey.equals(key)) {
            reset(elapsed, key);
            return false;
        }
        // While hidden or unfocused, minutes still advance, so a boundary crossed then is never
        // reported later.
        if (key.isEmpty() || !visible || !activeFocused) {
            lastMinute = Math.max(lastMinute, minute);
            pendingMinute = -1L;
            return false;
        }
        if (minute > lastMinute) {
            lastMinute = minute;
            pendingMinute = minute;
        }
        if (pendingMinute < 0L) return false;
        // Time since the boundary. With pendingMinute 2, an elapsed value of 125,000 ms is 5,000
        // ms past the boundary and still counts, while 125,001 ms clears it.
        long crossedTime = Math.max(0, elapsed) - pendingMinute * 60_000L;
        if (crossedTime < 0L || crossedTime > 5_000L) {
            pendingMinute = -1L;
            return false;
        }
        // The pending boundary is kept, not cleared, so a later call within the 5 s window can
        // still report it.
        if (!openAfterTick) return false;
        pendingMinute = -1L;
        return true;
    }

}
