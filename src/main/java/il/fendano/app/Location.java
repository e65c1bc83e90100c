/*
 * Pairs a page identifier with a line number as a final value, with no checks on either.
 */
package il.fendano.app;

/** Where a line falls: the page, and the line's number on that page. */
public final class Location {
    public final int line;
    public final String page;

    public Location(int line, String page) {
        this.line = line;
        this.page = page;
    }
}
