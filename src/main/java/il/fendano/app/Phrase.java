package il.fendano.app;

/** A text with its index. */
public final class Phrase {
    public final int index;
    public final String text;

    public Phrase(int index, String text) {
        this.index = index;
        this.text = text;
    }
}
