/*
 * Freezes, as final fields, one holy-name line's state when the writer moved off it: whether it
 * still needs sanctifying, whether the move went forward or back, and its goal, progress and
 * repeat counts.
 */
package il.fendano.app;

/** What was said on a holy-name line at the moment the writer left it. */
public final class ProgressSnapshot {
    public final int index;
    public final boolean needsSanctify;
    public final boolean advanced;
    public final boolean retreated;
    public final int goal;
    public final int progress;
    public final int repeats;

    public ProgressSnapshot(int index, boolean needsSanctify, boolean advanced, boolean retreated,
                            int goal, int progress, int repeats) {
        this.index = index;
        this.needsSanctify = needsSanctify;
        this.advanced = advanced;
        this.retreated = retreated;
        this.goal = goal;
        this.progress = progress;
        this.repeats = repeats;
    }
}
