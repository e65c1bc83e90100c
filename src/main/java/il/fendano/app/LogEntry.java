/*
 * Final record of one playback stretch; the span from measuredEnd to end is credited beyond what
 * was measured, so end is expected to be at least measuredEnd.
 */
package il.fendano.app;

/** One stretch of the app's own playback: measured audio up to measuredEnd, credited time up to end. */
public final class LogEntry {
    public final long start;
    public final long measuredEnd;
    public final long end;
    public final String text;

    public LogEntry(long start, long measuredEnd, long end, String text) {
        this.start = start;
        this.measuredEnd = measuredEnd;
        this.end = end;
        this.text = text;
    }
}
