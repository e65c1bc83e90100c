/*
 * Holds one scroll-index row: its text, names and group widths, the safek indexes, notes, whether
 * the row is full and a reason, with each collection reachable only through a read-only view.
 */
package il.fendano.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** One row of a page in the scroll index; the lists and the set are wrapped as unmodifiable views. */
public final class LineEntry {
    public final String text;
    /**
     * The raw List and Set types hand elements back as Object, so readers must cast.
     */
    public final List names;
    public final List groupWidths;
    public final Set safek;
    public final List notes;
    public final boolean full;
    public final String reason;

    /**
     * The collections are wrapped, not copied, so later changes made through the passed-in lists
     * and set show through these views.
     */
    public LineEntry(
            String text,
            ArrayList names,
            ArrayList groupWidths,
            LinkedHashSet safek,
            ArrayList notes,
            boolean full,
            String reason) {
        this.text = text;
        // Collections.unmodifiableList throws NullPointerException on a null list, so every
        // collection argument must be non-null.
        this.names = Collections.unmodifiableList(names);
        this.groupWidths = Collections.unmodifiableList(groupWidths);
        // A LinkedHashSet keeps insertion order, so safek iterates in the order the indexes were
        // added.
        this.safek = Collections.unmodifiableSet(safek);
        this.notes = Collections.unmodifiableList(notes);
        this.full = full;
        this.reason = reason;
    }
}
