/*
 * Plain final triple; the constructor copies references with no checks, so any field may be null.
 */
package il.fendano.app;

/** A scribe's note on one word of a row in the scroll index: the word, its kind and the note's text. */
public final class WordNote {
    public final String word;
    public final String kind;
    public final String text;

    public WordNote(String word, String kind, String text) {
        this.word = word;
        this.kind = kind;
        this.text = text;
    }
}
