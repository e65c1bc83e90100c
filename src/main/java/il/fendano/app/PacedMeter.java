package il.fendano.app;

import java.util.ArrayList;

// State machine for the meter. Elapsed time accumulates while active and survives pause/resume.
// Each completed segment records a snapshot of the per-segment state so the last one can be undone.
// In paced mode, elapsed time is settled into segments of a constant size (paceInterval).
public final class PacedMeter {
    public long startTime, baseCount, manualTime, lastTime, segmentStart, totalPaid, idleSince;
    public boolean active, finished, frozen, savedTerminal;
    public String label = "", mode = "free", source = "", stopReason = "", segmentsJson = "[]", note = "", tag = "";
    public int targetSegments = 20, completedCount = 0, level = 1;
    public long paceInterval = 210_000;
    public boolean autoTarget = true;
    public final ArrayList<Long> segmentCosts = new ArrayList<>();
    public final ArrayList<Long> savedSegmentTimes = new ArrayList<>();
    public final ArrayList<Long> savedIdleSince = new ArrayList<>();
    public final ArrayList<Boolean> savedFrozen = new ArrayList<>();
    public final ArrayList<Boolean> savedTerminals = new ArrayList<>();
    public final ArrayList<String> savedNotes = new ArrayList<>();
    public final ArrayList<Boolean> savedFree = new ArrayList<>();
    public String pendingNote = "";
    // Per-segment classification by id.
    public final ArrayList<Integer> doneIds = new ArrayList<>(), pendingIds = new ArrayList<>(),
        partialIds = new ArrayList<>(), skippedIds = new ArrayList<>();

    // Records the state of the segment just added to segmentCosts. The snapshot lists are first
    // padded to one less than the segment count, then the current state is appended and reset.
    public final void pushState(long pTime, boolean pRequestedFree) {
        while (savedIdleSince.size() < segmentCosts.size() - 1) savedIdleSince.add(0L);
        while (savedSegmentTimes.size() < segmentCosts.size() - 1) savedSegmentTimes.add(0L);
        while (savedFrozen.size() < segmentCosts.size() - 1) savedFrozen.add(false);
        while (savedTerminals.size() < segmentCosts.size() - 1) savedTerminals.add(false);
        while (savedNotes.size() < segmentCosts.size() - 1) savedNotes.add("");
        while (savedFree.size() < segmentCosts.size() - 1) savedFree.add(isFreeMode());
        // savedSegmentTimes gets the idleSince value from before this segment, and undo restores
        // idleSince from it. Keep both lists paired with segmentCosts by index.
        savedSegmentTimes.add(idleSince);
        savedIdleSince.add(pTime);
        savedFrozen.add(frozen);
        savedTerminals.add(savedTerminal);
        savedNotes.add(pendingNote);
        savedFree.add(pRequestedFree);
        // The per-segment flags reset so that each snapshot describes one segment. The next
        // segment starts unfrozen, non-terminal and without a note.
        frozen = false;
        savedTerminal = false;
        pendingNote = "";
        idleSince = pTime;
    }

    // Total elapsed time, including the running part of the current active period.
    public final synchronized long totalAt(long pElapsed) {
        // Only the running part is clamped, so a reading before segmentStart adds nothing.
        // Example: baseCount 5000, segmentStart 1000, pElapsed 4000 gives 8000.
        return baseCount + (active ? Math.max(0L, pElapsed - segmentStart) : 0L);
    }

    // Elapsed time not yet settled into a segment.
    public final synchronized long unpaidAt(long pElapsed) {
        return Math.max(0L, totalAt(pElapsed) - totalPaid);
    }

    public final synchronized void begin(long pElapsed, long pWallTime) {
        // Readings earlier than lastTime are ignored, so time never runs backwards. A finished
        // meter cannot start again.
        if (!active && !finished && pElapsed >= lastTime) {
            if (startTime == 0) { startTime = pWallTime; }
            // idleSince is set only when nothing is unpaid and no idle start is recorded.
            if (idleSince == 0 && baseCount == totalPaid) idleSince = pWallTime;
            segmentStart = pElapsed;
            lastTime = pElapsed;
            active = true;
        }
    }

    // Pause: folds the running time into baseCount; the pause counter saturates.
    public final synchronized void pause(long pElapsed) {
        if (!active || pElapsed < lastTime) return;
        // The counter stops at Integer.MAX_VALUE instead of wrapping, and a negative value is
        // never incremented.
        if (completedCount >= 0 && completedCount < Integer.MAX_VALUE) completedCount++;
        baseCount = totalAt(pElapsed);
        lastTime = pElapsed;
        active = false;
    }

    public final synchronized void stopManually(long pElapsed, long pWallTime) {
        if (finished || pElapsed < lastTime) return;
        baseCount = totalAt(pElapsed);
        lastTime = pElapsed;
        active = false;
        finished = true;
        manualTime = pWallTime;
        // idleSince is cleared only when all elapsed time has been settled.
        if (baseCount == totalPaid) idleSince = 0;
        stopReason = "manual";
    }

    // Paced mode: settles every full paceInterval of unpaid time into a segment; returns how many were added.
    public final synchronized int settlePaced(long pElapsed, long pWallTime) {
        if (!active || !mode.equals("paced") || pElapsed < lastTime) return 0;
        int count = 0;
        while (unpaidAt(pElapsed) >= paceInterval && !finished) {
            segmentCosts.add(paceInterval);
            totalPaid += paceInterval;
            long total = totalAt(pElapsed);
            long unpaid = total - totalPaid;
            // The stamp is backdated by the unpaid remainder to when the interval filled. Example:
            // wall 1000000 with 30000 still unpaid gives 970000.
            pushState(pWallTime - Math.max(0L, unpaid), false);
            count++;
            long paidOffset = totalPaid - baseCount;
            // lastTime moves to where the settled time ends and never backwards.
            lastTime = Math.max(lastTime, segmentStart + paidOffset);
            // Reaching the target finishes the meter, and the !finished loop condition then stops
            // further settling. Setting baseCount to totalPaid drops the unpaid remainder.
            if (autoTarget && segmentCosts.size() >= targetSegments) {
                total = totalAt(pElapsed);
                unpaid = total - totalPaid;
                manualTime = pWallTime - Math.max(0L, unpaid);
                baseCount = totalPaid;
                active = false; finished = true; idleSince = 0;
                stopReason = "target";
            }
        }
        return count;
    }

    public final synchronized boolean tryAdvance(long pElapsed, long pWallTime) {
        if (!active || finished || pElapsed < lastTime || unpaidAt(pElapsed) < 1000) return false;
        // A full interval in paced mode must go through settlePaced, so this covers only a partial
        // remainder of at least 1000.
        if (mode.equals("paced") && unpaidAt(pElapsed) >= paceInterval) return false;
        long total = totalAt(pElapsed);
        // The segment takes all unpaid time, so unpaidAt is zero afterwards.
        segmentCosts.add(total - totalPaid);
        // This must follow the add, because pushState pads the snapshots to the segment count
        // minus one.
        pushState(pWallTime, true);
        totalPaid = total;
        lastTime = pElapsed;
        if (autoTarget && segmentCosts.size() >= targetSegments) {
            stopManually(pElapsed, pWallTime);
            // stopManually sets the reason to "manual", so it is overwritten after the call.
            stopReason = "target";
        }
        return true;
    }

    // Rollback: removes the last segment and restores the state recorded with it.
    public final synchronized boolean undo(long pElapsed) {
        if (segmentCosts.isEmpty() || finished || pElapsed < lastTime) return false;
        int last = segmentCosts.size() - 1;
        // A missing snapshot restores 0, false or "".
        idleSince = last < savedSegmentTimes.size() ? savedSegmentTimes.get(last) : 0;
        frozen = last < savedFrozen.size() && savedFrozen.get(last);
        savedTerminal = last < savedTerminals.size() && savedTerminals.get(last);
        pendingNote = last < savedNotes.size() ? savedNotes.get(last) : "";
        // The removed cost returns to unpaid time.
        totalPaid -= segmentCosts.remove(last);
        while (savedIdleSince.size() > segmentCosts.size()) savedIdleSince.remove(savedIdleSince.size() - 1);
        while (savedSegmentTimes.size() > segmentCosts.size()) savedSegmentTimes.remove(savedSegmentTimes.size() - 1);
        while (savedFrozen.size() > segmentCosts.size()) savedFrozen.remove(savedFrozen.size() - 1);
        while (savedTerminals.size() > segmentCosts.size()) savedTerminals.remove(savedTerminals.size() - 1);
        while (savedNotes.size() > segmentCosts.size()) savedNotes.remove(savedNotes.size() - 1);
        while (savedFree.size() > segmentCosts.size()) savedFree.remove(savedFree.size() - 1);
        lastTime = pElapsed;
        return true;
    }

    public final synchronized long totalCost() {
        // Every shown change to totalPaid moves with segmentCosts, so this sum matches totalPaid.
        long total = 0; for (long c : segmentCosts) total += c; return total;
    }

    // Was this segment recorded in frozen state?
    public final synchronized boolean isFrozenAt(int pIndex) {
        return pIndex >= 0 && pIndex < savedFrozen.size() && savedFrozen.get(pIndex);
    }

    public final boolean isFreeMode() { return mode.equals("free"); }

    // Was this segment recorded in free mode? Falls back to the current mode when no snapshot exists.
    public final synchronized boolean isFreeAt(int pIndex) {
        if (pIndex >= 0 && pIndex < segmentCosts.size()) {
            return pIndex < savedFree.size() ? savedFree.get(pIndex) : isFreeMode();
        }
        return false;
    }

    // Sets the terminal flag and note of a segment; index == segment count targets the pending segment.
    public final synchronized boolean markTerminal(int pIndex, boolean pTerminal, String pNote) {
        String cleanNote;
        if (pTerminal) {
            // Only a terminal segment keeps a note, and clearing the flag also clears the note.
            cleanNote = JournalCodec.normalizeNote(pNote);
        } else {
            cleanNote = "";
        }
        // An index equal to the count targets the segment not yet recorded. The next pushState
        // stores these values.
        if (pIndex == segmentCosts.size()) {
            savedTerminal = pTerminal;
            pendingNote = cleanNote;
            return true;
        }
        if (pIndex >= 0 && pIndex < segmentCosts.size()) {
            while (savedTerminals.size() < segmentCosts.size()) savedTerminals.add(false);
            while (savedNotes.size() < segmentCosts.size()) savedNotes.add("");
            // The padding above keeps set from going out of range.
            savedTerminals.set(pIndex, pTerminal);
            savedNotes.set(pIndex, cleanNote);
            return true;
        }
        return false;
    }

    /**
     * Integer.valueOf selects remove(Object), not remove(int index).
     */
    public final synchronized void forget(int pId) { doneIds.remove(Integer.valueOf(pId)); pendingIds.remove(Integer.valueOf(pId)); partialIds.remove(Integer.valueOf(pId)); skippedIds.remove(Integer.valueOf(pId)); }
    // Classifies an id as done, partial or pending by its count against the preset.
    public final synchronized void classify(int pId, int pCount, int pPreset) {
        if (pId < 1) return;
        // Clearing first keeps an id in exactly one status list, and it also drops the skipped
        // mark. A preset below 1 counts as 1. With preset 3, count 3 is done, 1 is partial and 0
        // is pending.
        forget(pId);
        (pCount >= Math.max(1, pPreset) ? doneIds : pCount > 0 ? partialIds : pendingIds).add(Integer.valueOf(pId));
    }
    /**
     * This leaves the other lists untouched and never adds a duplicate.
     */
    public final synchronized void markSkipped(int pId) { if (pId >= 1 && !skippedIds.contains(Integer.valueOf(pId))) skippedIds.add(Integer.valueOf(pId)); }

}
