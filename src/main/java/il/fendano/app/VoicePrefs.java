/*
 * Holds the voice settings: an optional custom phrase that counts as a line, and one on/off switch
 * per command family.
 */
package il.fendano.app;

public final class VoicePrefs {
    /**
     * No line phrase, with all four command families on.
     */
    public static final VoicePrefs EMPTY = new VoicePrefs(
            "", true, true, true, true);

    public final String linePhrase;
    public final boolean lineCommand;
    public final boolean finishCommand;
    public final boolean pauseCommand;
    public final boolean mistakeCommand;

    public VoicePrefs(String linePhrase, boolean lineCommand, boolean finishCommand,
            boolean pauseCommand, boolean mistakeCommand) {
        // Null becomes empty text without going through normalize.
        this.linePhrase = linePhrase == null ? "" : HebrewCommandClassifier.normalize(linePhrase);
        this.lineCommand = lineCommand;
        this.finishCommand = finishCommand;
        this.pauseCommand = pauseCommand;
        this.mistakeCommand = mistakeCommand;
    }
}
