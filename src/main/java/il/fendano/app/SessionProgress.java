/*
 * Tracks the line being worked on and counts what is said toward that line's goal, with a second
 * set of fields for the previous line; clear resets every field except active.
 */
package il.fendano.app;

public final class SessionProgress {
    public static final ProgressSnapshot EMPTY =
            new ProgressSnapshot(0, false, false,
                    false, 0, 0, 0);
    public String label; public int index;
    public boolean active, previousNeeds, hasGoal, previousAdvanced;
    public int goal, progress, repeats, previousLine, previousGoal, previousProgress;
    public long arrivedAt, previousArrivedAt;
    public String previousLabel;

    public final void clear() {
        label = ""; index = 0; hasGoal = false; goal = 0; progress = 0;
        repeats = 0; arrivedAt = 0; previousLabel = ""; previousLine = 0;
        previousNeeds = false; previousGoal = 0; previousProgress = 0; previousAdvanced = false;
        previousArrivedAt = 0;
    }

    /** Closes the line being left: what was said counts up to the line's goal, the rest as repeats. */
    public final void settle() {
        if (!hasGoal) return;
        int needed = Math.max(1, goal);
        // A goal of 0 counts as 1. Example: a goal of 3 with progress 5 leaves progress at 3 and
        // adds 2 repeats.
        if (progress > needed) { repeats += progress - needed; progress = needed; }
    }

    public final boolean goalReached() {
        return hasGoal && progress >= Math.max(1, goal);
    }
}
