/*
 * Describes one scroll-index page whose metadata is fixed at construction while its rows map stays
 * open to be filled.
 */
package il.fendano.app;

import java.util.LinkedHashMap;

/** One page of the scroll index: immutable constructor values plus its rows by line number, filled in later. */
public final class PageEntry {
    public final String id;
    public final String kind;
    public final String title;
    public final String subtitle;
    /**
     * Set once and not tied to how many rows are later put into rows.
     */
    public final int lineCount;
    public final boolean marked;
    /**
     * Only the reference is final. Entries are added after construction and iterate in insertion
     * order; with the raw type, values come back as Object.
     */
    public final LinkedHashMap rows = new LinkedHashMap();

    public PageEntry(String id, String kind, String title, String subtitle, int lineCount, boolean marked) {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
        this.lineCount = lineCount;
        this.marked = marked;
    }
}
