package il.fendano.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Immutable record; the lists and the set are wrapped as unmodifiable views. */
public final class Lesson {
    public final String name;
    public final List entries;
    public final List labels;
    public final Set keys;
    public final List extras;
    public final boolean flagged;
    public final String summary;

    /**
     * The collections are wrapped, not copied, so later changes made through the passed-in lists
     * and set show through these views.
     */
    public Lesson(
            String name,
            ArrayList entries,
            ArrayList labels,
            LinkedHashSet keys,
            ArrayList extras,
            boolean flagged,
            String summary) {
        this.name = name;
        this.entries = Collections.unmodifiableList(entries);
        this.labels = Collections.unmodifiableList(labels);
        // A LinkedHashSet keeps insertion order, so keys iterates in the order the keys were
        // added.
        this.keys = Collections.unmodifiableSet(keys);
        this.extras = Collections.unmodifiableList(extras);
        this.flagged = flagged;
        this.summary = summary;
    }
}
