/*
 * Checks how CommandText reads decoded speech: which command a text holds, whether it is the exact
 * phrase, which words are left over, when a text mixes commands, and what confidence each command
 * needs. The classifier's settings live in a static field, and one assertion replaces them, so the
 * @After method restores the empty prefs.
 */
package il.fendano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The rules VoiceEngine uses to set the confidence a decoded text needs. */
public class CommandTextTest {
    /**
     * Runs after every test, even when an assertion fails. Without it, the custom line phrase set
     * below would stay in the static field and change what later tests classify.
     */
    @After
    public void builtInPhrases() {
        HebrewCommandClassifier.settings = VoicePrefs.EMPTY;
    }

    @Test
    public void commandsExactPhrasesLeftoversAndMixedText() {
        assertEquals("line", CommandText.commandOf("סיימתי שורה"));
        assertTrue(CommandText.isExactPhrase(CommandText.normalized("סיימתי, שורה!")));
        assertEquals("", CommandText.leftover("סיימתי שורה"));

        // A command followed by other words still classifies, but the extra words come back as the
        // leftover and the text is then not an exact phrase.
        assertEquals("mistake", CommandText.commandOf("טעות חסרה אות"));
        assertEquals("חסרה אות", CommandText.leftover("טעות חסרה אות"));
        assertFalse(CommandText.isExactPhrase(CommandText.normalized("טעות חסרה אות")));
        assertEquals("a command with words beside it needs its threshold", 0.65, CommandText.threshold("mistake"), 1e-9);

        assertEquals("sanctify", CommandText.commandOf("אני אומר לשם קדושת השם"));
        assertEquals("אני אומר", CommandText.leftover("אני אומר לשם קדושת השם"));
        assertFalse(CommandText.isMixed("אני אומר לשם קדושת השם"));
        assertTrue("a sanctification beside another command is mixed", CommandText.isMixed("לשם קדושת השם סיימתי שורה"));

        // A near miss of the line phrase still maps to line and leaves nothing over.
        assertEquals("line", CommandText.commandOf("סיימתי שוב"));
        assertFalse("a fuzzy match is no exact phrase", CommandText.isExactPhrase(CommandText.normalized("סיימתי שוב")));
        assertEquals("", CommandText.leftover("סיימתי שוב"));

        assertEquals("", CommandText.commandOf("שלום לכולם"));
        assertEquals("שלום לכולם", CommandText.leftover("שלום לכולם"));
        assertFalse(CommandText.isMixed("שלום לכולם"));
        // Thresholds differ by command: confirm_finish needs 0.8, while line needs none at all.
        assertEquals(0.8, CommandText.threshold("confirm_finish"), 1e-9);
        assertEquals(0.0, CommandText.threshold("line"), 1e-9);

        // Once a custom line phrase is set, that phrase alone counts as the exact phrase for line.
        HebrewCommandClassifier.settings = new VoicePrefs("הלאה בבקשה", true, true, true, true);
        assertEquals("line", CommandText.commandOf("הלאה בבקשה"));
        assertTrue(CommandText.isExactPhrase("הלאה בבקשה"));
        assertEquals("the built-in line phrase gives way to the custom one", "", CommandText.commandOf("סיימתי שורה"));
    }
}
