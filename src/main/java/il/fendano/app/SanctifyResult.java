/*
 * Final record of how one heard sanctification was counted, with two derived answers for callers.
 */
package il.fendano.app;

/** How one heard "לשם קדושת השם" was taken: its state, the line it went to, and the sayings needed and said there. */
public final class SanctifyResult {
    public final String state;
    public final int line;
    public final int needed;
    public final int said;

    public SanctifyResult(String state, int line, int needed, int said) {
        this.state = state;
        this.line = line;
        this.needed = needed;
        this.said = said;
    }

    /** Sayings the line still needs. */
    public int remaining() {
        // Clamped at zero: needed 3 and said 5 give 0, not -2.
        return Math.max(0, needed - said);
    }

    /** True when the saying was counted toward a line: accepted on the current line or late on the previous one. */
    public boolean counted() {
        // A null state throws here, since equals is called on it.
        return state.equals("accepted") || state.equals("late");
    }
}
