/*
 * Answers, for one decoded text, which voice command it carries, what confidence that command
 * needs, which words sit beside the command's phrase, and whether those words name a second
 * command. Every method delegates to HebrewCommandClassifier. leftover feeds both isExactPhrase
 * and isMixed, so its rules decide both of those answers.
 */
package il.fendano.app;

/**
 * How a decoded text relates to the voice commands, for the confidence each needs: the command
 * it carries, the words left over beside the command's phrase, and whether it is an exact phrase
 * or mixes two commands. Built on HebrewCommandClassifier.
 */
public final class CommandText {
    private CommandText() {}

    /**
     * Delegates to the classifier's normalize; leftover returns its words in this form.
     */
    public static String normalized(String text) {
        return HebrewCommandClassifier.normalize(text);
    }

    /** The command the text carries, as the controller would act on it; "" for none. */
    public static String commandOf(String text) {
        return HebrewCommandClassifier.resolveAction(text);
    }

    /** The confidence a command needs when words are left over beside it. */
    public static double threshold(String command) {
        return HebrewCommandClassifier.confidenceOf(command);
    }

    /** True when the whole normalized text is one of the fixed command phrases, or the custom line phrase. */
    public static boolean isExactPhrase(String normalized) {
        // The custom phrase is stored already normalized by VoicePrefs, so a plain equals against
        // the normalized text is enough; an empty phrase never matches.
        String custom = HebrewCommandClassifier.settings.linePhrase;
        if (!custom.isEmpty() && normalized.equals(custom)) return true;
        // A text that classifyLine maps to a command still fails here when leftover finds extra
        // words, so the mistake word followed by a note is not exact.
        return !HebrewCommandClassifier.classifyLine(normalized).isEmpty() && leftover(normalized).isEmpty();
    }

    /**
     * The words beside the command's phrase: the note after "טעות", the words around a
     * sanctification; "" when the text is the command alone, the whole text when it is none.
     */
    public static String leftover(String text) {
        String n = normalized(text);
        String exact = HebrewCommandClassifier.classifyLine(text);
        // With no exact command, a text that still resolves to an action has no leftover, and a
        // text that resolves to none is all leftover.
        if (exact.isEmpty()) return commandOf(text).isEmpty() ? n : "";
        if (exact.equals("sanctify")) {
            // The text is padded with a space at each end before the search, and the first phrase
            // in SANCTIFY_PHRASES order that is found wins; the words before and after it are
            // joined with one space and trimmed.
            String padded = " " + n + " ";
            for (String phrase : HebrewCommandClassifier.SANCTIFY_PHRASES) {
                int at = padded.indexOf(phrase);
                if (at >= 0) return (padded.substring(0, at) + " " + padded.substring(at + phrase.length())).trim();
            }
        }
        // Only a text that starts with the mistake word and a space gives a note; the word alone,
        // or a sanctify text where no listed phrase is found, falls through to "".
        if (exact.equals("mistake") && n.startsWith("טעות ")) return n.substring("טעות ".length());
        return "";
    }

    /** True when the words beside a command's phrase carry another command, e.g. a sanctification and a line. */
    public static boolean isMixed(String text) {
        if (commandOf(text).isEmpty()) return false;
        String rest = leftover(text);
        // The leftover goes through classifyDetailed, and any command found there makes the text
        // mixed.
        return !rest.isEmpty() && !HebrewCommandClassifier.classifyDetailed(rest).isEmpty();
    }
}
