/*
 * Keeps a short in-memory list of timed text entries. Each append clips or removes earlier entries
 * that overlap its start, tracks the span of the current contiguous run, and trims the list by
 * count and by age.
 */
package il.fendano.app;

import java.util.ArrayList;

/** Keeps only a short recent buffer in memory. */
public final class SlidingLog {
    private static final int MAX_ENTRIES = 32;
    private static final long RETENTION_MS = 120_000L;
    public final ArrayList<LogEntry> entries = new ArrayList<>();
    public long currentStart = Long.MAX_VALUE;
    public long currentEnd = Long.MIN_VALUE;

    public final synchronized void append(long start, long measured, long credit, String text) {
        long duration = Math.max(0L, measured) + Math.max(0L, credit);
        // A start at or after the previous end opens a new run. An earlier start keeps the run's
        // start, although the end is still reset and may move backward.
        if (start >= currentEnd) currentStart = start;
        currentEnd = start + duration;
        for (int i = entries.size() - 1; i >= 0; i--) {
            LogEntry e = entries.get(i);
            if (e.end <= start) continue;
            // Entries starting at or after the new start are dropped, and straddling ones are cut
            // at it. For example, an entry spanning 0–10 s is cut to 0–4 s when a new one starts
            // at 4 s.
            if (e.start >= start) entries.remove(i);
            else entries.set(i, new LogEntry(e.start, Math.min(e.measuredEnd, start), start, e.text));
        }
        // The measured end excludes the credit, while the entry's end includes it.
        entries.add(new LogEntry(start, start + Math.max(0L, measured), currentEnd, text));
        // Removes the oldest entries until at most 32 remain and the first one ended no more than
        // 120 s before this start.
        while (entries.size() > MAX_ENTRIES
                || (!entries.isEmpty()
                && entries.get(0).end < start - RETENTION_MS)) {
            entries.remove(0);
        }
    }

}
