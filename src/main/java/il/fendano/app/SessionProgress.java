package il.fendano.app;

public final class SessionProgress {
    public static final ProgressSnapshot EMPTY =
            new ProgressSnapshot(0, false, false,
                    false, 0, 0, 0);
    public String label; public int index;
    public boolean active, flagged, hasGoal, dirty;
    public int goal, progress, streak, mistakes, pending, pendingSteps;
    public long elapsedMs, lastAt;
    public String lastNote;

    /**
     * active is left unchanged.
     */
    public final void clear() {
        label = ""; index = 0; hasGoal = false; goal = 0; progress = 0;
        streak = 0; elapsedMs = 0; lastNote = ""; mistakes = 0;
        flagged = false; pending = 0; pendingSteps = 0; dirty = false;
        lastAt = 0;
    }

    /** Closes the line being left: what was said counts up to the line's goal, the rest as repeats. */
    public final void settle() {
        if (!hasGoal) return;
        int needed = Math.max(1, goal);
        if (progress > needed) { streak += progress - needed; progress = needed; }
    }

    /**
     * A goal of 0 or below still needs a progress of at least 1.
     */
    public final boolean goalReached() {
        return hasGoal && progress >= Math.max(1, goal);
    }
}
