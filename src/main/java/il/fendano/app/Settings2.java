package il.fendano.app;

public final class Settings2 {
    /**
     * Empty text with all four flags on.
     */
    public static final Settings2 EMPTY = new Settings2(
            "", true, true, true, true);

    public final String text;
    public final boolean flagOne;
    public final boolean flagTwo;
    public final boolean flagThree;
    public final boolean flagFour;

    public Settings2(String text, boolean flagOne, boolean flagTwo,
            boolean flagThree, boolean flagFour) {
        // Null becomes empty text without going through normalize.
        this.text = text == null ? "" : HebrewCommandClassifier.normalize(text);
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.flagThree = flagThree;
        this.flagFour = flagFour;
    }
}
