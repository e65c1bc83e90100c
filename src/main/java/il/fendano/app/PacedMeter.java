package il.fendano.app;

import java.util.ArrayList;

// State machine for the meter. Elapsed time accumulates while active and survives pause/resume.
// Each completed segment records a snapshot of the per-segment state so the last one can be undone.
// In paced mode, elapsed time is settled into segments of a constant size (paceInterval).
public final class PacedMeter {
    public long startedAt, baseCount, endedAt, lastTime, runStart, lineStart, currentRowStartedAt;
    public boolean active, finished, currentPartial, currentMistake;
    public String id = "", mode = "free", label = "", finishReason = "", rowEdits = "[]", page = "", projectJson = "";
    public int target = 20, pauseCount = 0, startLine = 1;
    public long paceInterval = 210_000;
    public boolean autoFinish = true;
    public final ArrayList<Long> rows = new ArrayList<>();
    public final ArrayList<Long> rowStartedAt = new ArrayList<>();
    public final ArrayList<Long> rowEndedAt = new ArrayList<>();
    public final ArrayList<Boolean> rowPartial = new ArrayList<>();
    public final ArrayList<Boolean> rowMistake = new ArrayList<>();
    public final ArrayList<String> rowMistakeNote = new ArrayList<>();
    public final ArrayList<Boolean> rowByWriter = new ArrayList<>();
    public String currentMistakeNote = "";
    // Holy-name lines by how their sanctification went: declared, missed, partial or extra.
    public final ArrayList<Integer> sanctifyDeclared = new ArrayList<>(), sanctifyMissed = new ArrayList<>(),
        sanctifyPartial = new ArrayList<>(), sanctifyExtra = new ArrayList<>();

    // Records the state of the segment just added to rows. The snapshot lists are first
    // padded to one less than the segment count, then the current state is appended and reset.
    public final void pushState(long rowEnd, boolean byWriter) {
        while (rowEndedAt.size() < rows.size() - 1) rowEndedAt.add(0L);
        while (rowStartedAt.size() < rows.size() - 1) rowStartedAt.add(0L);
        while (rowPartial.size() < rows.size() - 1) rowPartial.add(false);
        while (rowMistake.size() < rows.size() - 1) rowMistake.add(false);
        while (rowMistakeNote.size() < rows.size() - 1) rowMistakeNote.add("");
        while (rowByWriter.size() < rows.size() - 1) rowByWriter.add(isFreeMode());
        // rowStartedAt gets the currentRowStartedAt value from before this segment, and undo restores
        // currentRowStartedAt from it. Keep both lists paired with rows by index.
        rowStartedAt.add(currentRowStartedAt);
        rowEndedAt.add(rowEnd);
        rowPartial.add(currentPartial);
        rowMistake.add(currentMistake);
        rowMistakeNote.add(currentMistakeNote);
        rowByWriter.add(byWriter);
        // The per-segment flags reset so that each snapshot describes one segment. The next
        // segment starts not partial, with no mistake and no note.
        currentPartial = false;
        currentMistake = false;
        currentMistakeNote = "";
        currentRowStartedAt = rowEnd;
    }

    // Total elapsed time, including the running part of the current active period.
    public final synchronized long totalAt(long elapsed) {
        // Only the running part is clamped, so a reading before runStart adds nothing.
        // Example: baseCount 5000, runStart 1000, elapsed 4000 gives 8000.
        return baseCount + (active ? Math.max(0L, elapsed - runStart) : 0L);
    }

    // Elapsed time not yet settled into a segment.
    public final synchronized long unpaidAt(long elapsed) {
        return Math.max(0L, totalAt(elapsed) - lineStart);
    }

    public final synchronized void begin(long elapsed, long wallTime) {
        // Readings earlier than lastTime are ignored, so time never runs backwards. A finished
        // meter cannot start again.
        if (!active && !finished && elapsed >= lastTime) {
            if (startedAt == 0) { startedAt = wallTime; }
            // currentRowStartedAt is set only when nothing is unpaid and no row start is recorded.
            if (currentRowStartedAt == 0 && baseCount == lineStart) currentRowStartedAt = wallTime;
            runStart = elapsed;
            lastTime = elapsed;
            active = true;
        }
    }

    // Pause: folds the running time into baseCount; the pause counter saturates.
    public final synchronized void pause(long elapsed) {
        if (!active || elapsed < lastTime) return;
        // The counter stops at Integer.MAX_VALUE instead of wrapping, and a negative value is
        // never incremented.
        if (pauseCount >= 0 && pauseCount < Integer.MAX_VALUE) pauseCount++;
        baseCount = totalAt(elapsed);
        lastTime = elapsed;
        active = false;
    }

    public final synchronized void stopManually(long elapsed, long wallTime) {
        if (finished || elapsed < lastTime) return;
        baseCount = totalAt(elapsed);
        lastTime = elapsed;
        active = false;
        finished = true;
        endedAt = wallTime;
        // currentRowStartedAt is cleared only when all elapsed time has been settled.
        if (baseCount == lineStart) currentRowStartedAt = 0;
        finishReason = "manual";
    }

    // Paced mode: settles every full paceInterval of unpaid time into a segment; returns how many were added.
    public final synchronized int settlePaced(long elapsed, long wallTime) {
        if (!active || !mode.equals("paced") || elapsed < lastTime) return 0;
        int count = 0;
        while (unpaidAt(elapsed) >= paceInterval && !finished) {
            rows.add(paceInterval);
            lineStart += paceInterval;
            long total = totalAt(elapsed);
            long unpaid = total - lineStart;
            // The stamp is backdated by the unpaid remainder to when the interval filled. Example:
            // wall 1000000 with 30000 still unpaid gives 970000.
            pushState(wallTime - Math.max(0L, unpaid), false);
            count++;
            long paidOffset = lineStart - baseCount;
            // lastTime moves to where the settled time ends and never backwards.
            lastTime = Math.max(lastTime, runStart + paidOffset);
            // Reaching the target finishes the meter, and the !finished loop condition then stops
            // further settling. Setting baseCount to lineStart drops the unpaid remainder.
            if (autoFinish && rows.size() >= target) {
                total = totalAt(elapsed);
                unpaid = total - lineStart;
                endedAt = wallTime - Math.max(0L, unpaid);
                baseCount = lineStart;
                active = false; finished = true; currentRowStartedAt = 0;
                finishReason = "target";
            }
        }
        return count;
    }

    public final synchronized boolean tryAdvance(long elapsed, long wallTime) {
        if (!active || finished || elapsed < lastTime || unpaidAt(elapsed) < 1000) return false;
        // A full interval in paced mode must go through settlePaced, so this covers only a partial
        // remainder of at least 1000.
        if (mode.equals("paced") && unpaidAt(elapsed) >= paceInterval) return false;
        long total = totalAt(elapsed);
        // The segment takes all unpaid time, so unpaidAt is zero afterwards.
        rows.add(total - lineStart);
        // This must follow the add, because pushState pads the snapshots to the segment count
        // minus one.
        pushState(wallTime, true);
        lineStart = total;
        lastTime = elapsed;
        if (autoFinish && rows.size() >= target) {
            stopManually(elapsed, wallTime);
            // stopManually sets the reason to "manual", so it is overwritten after the call.
            finishReason = "target";
        }
        return true;
    }

    // Rollback: removes the last segment and restores the state recorded with it.
    public final synchronized boolean undo(long elapsed) {
        if (rows.isEmpty() || finished || elapsed < lastTime) return false;
        int last = rows.size() - 1;
        // A missing snapshot restores 0, false or "".
        currentRowStartedAt = last < rowStartedAt.size() ? rowStartedAt.get(last) : 0;
        currentPartial = last < rowPartial.size() && rowPartial.get(last);
        currentMistake = last < rowMistake.size() && rowMistake.get(last);
        currentMistakeNote = last < rowMistakeNote.size() ? rowMistakeNote.get(last) : "";
        // The removed cost returns to unpaid time.
        lineStart -= rows.remove(last);
        while (rowEndedAt.size() > rows.size()) rowEndedAt.remove(rowEndedAt.size() - 1);
        while (rowStartedAt.size() > rows.size()) rowStartedAt.remove(rowStartedAt.size() - 1);
        while (rowPartial.size() > rows.size()) rowPartial.remove(rowPartial.size() - 1);
        while (rowMistake.size() > rows.size()) rowMistake.remove(rowMistake.size() - 1);
        while (rowMistakeNote.size() > rows.size()) rowMistakeNote.remove(rowMistakeNote.size() - 1);
        while (rowByWriter.size() > rows.size()) rowByWriter.remove(rowByWriter.size() - 1);
        lastTime = elapsed;
        return true;
    }

    public final synchronized long totalCost() {
        // Every shown change to lineStart moves with rows, so this sum matches lineStart.
        long total = 0; for (long c : rows) total += c; return total;
    }

    // Was this segment recorded as partial?
    public final synchronized boolean isPartialAt(int index) {
        return index >= 0 && index < rowPartial.size() && rowPartial.get(index);
    }

    public final boolean isFreeMode() { return mode.equals("free"); }

    // Was this segment recorded in free mode? Falls back to the current mode when no snapshot exists.
    public final synchronized boolean isFreeAt(int index) {
        if (index >= 0 && index < rows.size()) {
            return index < rowByWriter.size() ? rowByWriter.get(index) : isFreeMode();
        }
        return false;
    }

    // Sets the mistake flag and note of a segment; index == segment count targets the pending segment.
    public final synchronized boolean markMistake(int index, boolean mistake, String note) {
        String cleanNote;
        if (mistake) {
            // Only a mistaken segment keeps a note, and clearing the flag also clears the note.
            cleanNote = JournalCodec.normalizeNote(note);
        } else {
            cleanNote = "";
        }
        // An index equal to the count targets the segment not yet recorded. The next pushState
        // stores these values.
        if (index == rows.size()) {
            currentMistake = mistake;
            currentMistakeNote = cleanNote;
            return true;
        }
        if (index >= 0 && index < rows.size()) {
            while (rowMistake.size() < rows.size()) rowMistake.add(false);
            while (rowMistakeNote.size() < rows.size()) rowMistakeNote.add("");
            // The padding above keeps set from going out of range.
            rowMistake.set(index, mistake);
            rowMistakeNote.set(index, cleanNote);
            return true;
        }
        return false;
    }

    /**
     * Integer.valueOf selects remove(Object), not remove(int index).
     */
    public final synchronized void forget(int line) { sanctifyDeclared.remove(Integer.valueOf(line)); sanctifyMissed.remove(Integer.valueOf(line)); sanctifyPartial.remove(Integer.valueOf(line)); sanctifyExtra.remove(Integer.valueOf(line)); }
    // Classifies a line as declared, partial or missed by its count against the preset.
    public final synchronized void classify(int line, int count, int preset) {
        if (line < 1) return;
        // Clearing first keeps a line in exactly one status list, and it also drops the extra
        // mark. A preset below 1 counts as 1. With preset 3, count 3 is declared, 1 is partial and 0
        // is missed.
        forget(line);
        (count >= Math.max(1, preset) ? sanctifyDeclared : count > 0 ? sanctifyPartial : sanctifyMissed).add(Integer.valueOf(line));
    }
    /**
     * This leaves the other lists untouched and never adds a duplicate.
     */
    public final synchronized void markExtra(int line) { if (line >= 1 && !sanctifyExtra.contains(Integer.valueOf(line))) sanctifyExtra.add(Integer.valueOf(line)); }

}
