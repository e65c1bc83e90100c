package il.fendano.app;

import java.util.function.IntPredicate;

// Matches characters outside the Hebrew letter range
public final class ExcludedRangeFilter implements IntPredicate {
    /**
     * 1488..1514 is alef through tav, so vowel points, punctuation and final forms outside it all
     * test true.
     */
    @Override
    public final boolean test(int value) {
        return value < 1488 || value > 1514;
    }
}
