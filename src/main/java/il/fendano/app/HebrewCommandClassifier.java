/*
 * Classifies transcribed Hebrew speech into command action labels such as "line", "finish",
 * "pause", "mistake" and "sanctify", and checks phrases the user picks as a custom line command.
 * Input first goes through normalize, then classifyLine tries exact phrase matches, and
 * classifyDetailed adds tolerant matching for misheard words, phrase tables, letter masks and a
 * similarity score. resolveAction runs classifyDetailed and then applies the shared settings,
 * which can override or turn off action groups. validate reuses normalize and classifyDetailed so
 * that a custom phrase cannot clash with an existing command.
 */
package il.fendano.app;

import java.text.Normalizer;

public abstract class HebrewCommandClassifier {

    // --- Phrase sets ---

    public static final String[] SANCTIFY_PHRASES = {
            " לשם קדושת השם ",
            " לשם קדושת ה ",
            " לשם קדושת שמו ",
            " לשם קדושת שם ",
            " לשם קדשת השם ",
            " לשם קדשת ה ",
            " לשם קדשת שמו ",
            " לשם קדשת שם ",
    };

    /**
     * Compared with equals after normalize, so each entry must already be in normalized form:
     * Hebrew letters only, single spaces.
     */
    public static final String[] MISTAKE_PHRASES = {
            "יש טעות", "הייתה טעות", "היתה טעות", "עשיתי טעות",
            "נפלה טעות", "טעיתי", "שורה בטעות", "כתבתי בטעות",
            "סמן טעות", "רשום טעות"
    };

    public static final String[] CANCEL_MISTAKE_PHRASES = {
            "בטל טעות", "בטל את הטעות", "בטל סימון טעות", "בטל את סימון הטעות",
            "אין טעות", "לא טעות", "זו לא טעות", "לא הייתה טעות", "לא היתה טעות",
            "לא טעיתי"
    };

    public static final String[] FINISH_PHRASES = {
            "סיימתי פרשה", "סיימתי את הפרשה", "סיימתי קדש",
            "סיימתי והיה כי יביאך", "סיימתי שמע",
            "סיימתי והיה אם שמוע", "סיימתי והיה אם שמע"
    };

    /**
     * Volatile so that a new VoicePrefs object assigned from another thread is seen at once.
     * Readers copy it to a local first, so a single call never mixes two settings objects.
     */
    public static volatile VoicePrefs settings = VoicePrefs.EMPTY;

    public static String normalize(final String value) {
        // A null input is treated as an empty string, so the result is never null. NFKC folds
        // compatibility forms before the character-range filters below.
        final String normalized = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC);
        // Removes Hebrew cantillation and vowel marks (U+0591 to U+05C7) so that pointed and
        // unpointed text compare equal.
        String result = normalized.replaceAll("[\\u0591-\\u05C7]", "");
        // Every character other than a Hebrew letter or a space becomes a space, and runs of
        // spaces then collapse to one. For example, "סימתי שורה!" becomes "סימתי שורה".
        result = result.replaceAll("[^א-ת ]", " ").trim().replaceAll("\\s+", " ");
        // Fixes two misspellings of the leading word, but only when another word follows it. The
        // example above ends up as "סיימתי שורה".
        return result.replaceFirst("^(סימתי|סייאמתי) ", "סיימתי ");
    }

    /**
     * Exact matching only: returns an action label, or "" when no rule applies. The checks run in
     * order, so "line" is tried before "finish", and the mistake-clearing phrases are tried before
     * the general mistake phrases.
     */
    public static String classifyLine(final String value) {
        if (value != null) {
            for (int i = 0; i < value.length(); ) {
                final int cp = value.codePointAt(i);
                i += Character.charCount(cp);
                // Any letter outside the Hebrew block, such as a Latin letter, rejects the whole
                // utterance. Digits and punctuation do not count as letters here.
                if (Character.isLetter(cp) && (cp < '\u05D0' || cp > '\u05EA')) return "";
            }
        }

        final String n = normalize(value);

        if (n.equals("סיימתי שורה") || n.equals("סיימתי את השורה")
                || n.equals("סיימתי השורה") || n.equals("סייאנתי שורה")) {
            return "line";
        }

        if (n.equals("סיימתי תוכנית") || n.equals("סיימתי תכנית")
                || n.equals("סיימתי עמוד") || n.equals("סיימתי כתיבה")
                || n.equals("סיימתי את התוכנית") || n.equals("סיימתי את התכנית")
                || n.equals("סיימתי את העמוד") || n.equals("סיימתי את הכתיבה")
                || matchesAny(n, FINISH_PHRASES) || isConditionalPhrase(n)) {
            return "finish";
        }

        if (n.equals("עצור כתיבה")) return "pause";
        if (n.equals("המשך כתיבה")) return "resume";

        if (n.equals("מאשר סיום")) return "confirm_finish";
        if (n.equals("בטל סיום")) return "cancel_finish";

        if (matchesAny(n, CANCEL_MISTAKE_PHRASES)) return "mistake_clear";
        // Any utterance whose first word is the bare mistake word counts as "mistake", whatever
        // follows it.
        if (n.equals("טעות") || n.startsWith("טעות ") || matchesAny(n, MISTAKE_PHRASES)) return "mistake";

        final String padded = " " + normalize(value) + " ";
        // A standalone negation word anywhere in the utterance blocks "sanctify". The padding lets
        // the check also catch the negation as the first or last word.
        if (!padded.contains(" לא ")) {
            for (final String phrase : SANCTIFY_PHRASES) {
                if (padded.contains(phrase)) return "sanctify";
            }
        }

        return "";
    }

    /**
     * Accepts one of three conditional "finish" openings followed by a short tail of one or two
     * words. For example, "סיימתי והיה כי ירחיב" leaves the tail "ירחיב", which is one word, so it
     * returns true. A tail that is empty, has three or more words, or repeats the finishing word
     * is rejected.
     */
    public static boolean isConditionalPhrase(final String n) {
        final String[] prefixes = {
                "סיימתי והיה כי ",
                "סיימתי והיה אם ",
                "סיימתי והיה עם ",
        };
        for (final String prefix : prefixes) {
            // Exact FINISH_PHRASES are excluded here because classifyLine already matches them
            // directly.
            if (n.startsWith(prefix) && !matchesAny(n, FINISH_PHRASES)) {
                final String suffix = n.substring(prefix.length());
                if (!suffix.isEmpty() && suffix.split(" ").length <= 2 && !suffix.contains("סיימתי"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Whole-string equality, not substring matching, so extra words around a phrase prevent a
     * match.
     */
    public static boolean matchesAny(final String n, final String[] phrases) {
        for (final String phrase : phrases) {
            if (n.equals(phrase)) return true;
        }
        return false;
    }

    public static String classifyDetailed(final String text) {
        final String basic = classifyLine(text);
        // Text containing non-Hebrew letters returns the classifyLine result, which is "". It
        // therefore never reaches the similarity fallback at the end.
        if (!basic.isEmpty() || containsNonHebrew(text)) return basic;

        String action = "";
        final String n = normalize(text).trim();

        if (!n.isEmpty()) {

            // Correct common misspellings of the leading word before splitting
            String normTokens = n
                    .replaceFirst("^(סיינטי|סיינתי|שיימתי|שיינתי|סיימטי) ", "סיימתי ")
                    .replaceFirst("^(סיימת|סימת) [יע] ?", "סיימתי ")
                    .replaceFirst("^בטל(?=[^ ]{2})", "בטל ");
            // normalize already collapsed the spaces, so splitting on a single space gives no
            // empty tokens when n is non-empty.
            String[] words = normTokens.split(" ");

            // Drop a word's first letter when it repeats the last letter of the previous word
            for (int j = 1; j < words.length; j++) {
                if (words[j].length() > 2
                        && words[j - 1].charAt(words[j - 1].length() - 1) == words[j].charAt(0)) {
                    // For example, the pair "בטל" "לטעות" becomes "בטל" "טעות". Words of two
                    // letters or fewer are never shortened.
                    words[j] = words[j].substring(1);
                }
            }

            // A four-letter first word starting with "בטל" passes its last letter on to the second word
            if (words.length == 2
                    && words[0].length() == 4
                    && words[0].startsWith("בטל")) {
                // For example, "בטלט" "עות" becomes "בטל" "טעות".
                words[1] = words[0].charAt(3) + words[1];
                words[0] = "בטל";
            }

            // The loose pattern accepts variants of the mistake word, such as "טעות", "תעות" or
            // "טעוס". With two words, the first word decides the result: "יש" gives "mistake",
            // "בטל" or "אין" gives "mistake_clear", and anything else gives no action.
            if (words.length == 1 && (words[0].matches("[טת][ויע]{1,3}[סת]") || words[0].matches("טוי?ש")) ||
                    words.length == 2 && (words[1].matches("[טת][ויע]{1,3}[סת]") || words[1].matches("טוי?ש"))) {
                if (words.length == 1) {
                    action = "mistake";
                } else if (words[0].equals("יש")) {
                    action = "mistake";
                } else if (words[0].equals("בטל") || words[0].equals("אין")) {
                    action = "mistake_clear";
                } else {
                    action = "";
                }
            }

            if (action.isEmpty()) {
                final String[][] phrases = JournalCodec.commandPhrases;
                matchLoop:
                for (int p = 0; p < 6; p++) {
                    final String[] rows = phrases[p];
                    action = rows[0];
                    for (int i = 1; i < rows.length; i++) {
                        final String phrase = rows[i];
                        // Entries equal to "·" are skipped.
                        if (phrase.equals("·") || phrase.split(" ").length != words.length) continue;
                        final String firstWord = phrase.split(" ")[0];
                        boolean firstWordIsCommand = false;
                        for (int w = 0; w < 5; w++)
                            if (JournalCodec.commandWords[w].equals(firstWord)) firstWordIsCommand = true;
                        // If a candidate's first word is one of the first five command words, the
                        // spoken first word must equal it exactly instead of passing the looser
                        // wordsMatch.
                        if (firstWordIsCommand && !words[0].equals(firstWord)) continue;
                        boolean match = true;
                        final String[] pw = phrase.split(" ");
                        if (pw.length > words.length) match = false;
                        else {
                            for (int j = 0; j < pw.length; j++) {
                                if (!JournalCodec.wordsMatch(words[j], pw[j])) {
                                    match = false;
                                    break;
                                }
                            }
                        }
                        for (final String word : words) {
                            if (JournalCodec.isNegationToken(word)) {
                                match = false;
                                break;
                            }
                        }
                        if (match) break matchLoop;
                    }
                    action = "";
                }
            }

            if (action.isEmpty()) {
                boolean denied = false;
                for (final String word : words) {
                    // Any negation token anywhere in the input blocks both sanctify checks below.
                    if (JournalCodec.isNegationToken(word)) {
                        denied = true;
                        break;
                    }
                }
                if (!denied) {
                    boolean matched = false;

                    // Direct match of the three-word sanctify phrase
                    for (int i = 0; i + 2 < words.length; i++) {
                        // Looks for three consecutive words matching the sanctify phrase. The
                        // first slot also accepts the exact word "השם", but only at the first
                        // position.
                        if (!(JournalCodec.wordsMatch(words[i], "לשם") ||
                                (i == 0 && words[i].equals("השם"))))
                            continue;
                        if (!(JournalCodec.wordsMatch(words[i + 1], "קדושת") ||
                                JournalCodec.wordsMatch(words[i + 1], "קדושס")))
                            continue;
                        if (!(JournalCodec.wordsMatch(words[i + 2], "השם") ||
                                JournalCodec.wordsMatch(words[i + 2], "שמו")))
                            continue;
                        matched = true;
                        break;
                    }

                    // Fallback: join windows of 2–5 consecutive words and match their
                    // letter masks against the letter-flag template, allowing an optional
                    // leading letter and up to two extra letters before the final one.
                    if (!matched) {
                        outer:
                        for (int i = 0; i < words.length; i++) {
                            final StringBuilder sb = new StringBuilder();
                            for (int j = i; j < words.length && j <= i + 4; j++) {
                                sb.append(words[j]);
                                if (j > i) {   // only windows of two or more words
                                    final int[] mask = JournalCodec.letterMaskList(sb.toString());
                                    int mPos = 0;
                                    boolean ok = true;
                                    // Skips the first mask entry when it has any of bits 0x103 and
                                    // not bit 0x800.
                                    if (mask.length > 0
                                            && (mask[0] & 0x103) != 0
                                            && (mask[0] & 0x800) == 0) {
                                        mPos = 1;  // optional leading letter is skipped
                                    }
                                    // Template positions 1 to 5 must each share at least one bit
                                    // with the next mask entry. A template entry equal to 0x800
                                    // requires the mask entry to be exactly 0x800.
                                    for (int tPos = 1; tPos < 6; tPos++) {
                                        if (mPos >= mask.length) {
                                            ok = false;
                                            break;
                                        }
                                        final int code = mask[mPos];
                                        final int pattern = JournalCodec.letterFlags[tPos][0];
                                        if ((code & pattern) == 0
                                                || (pattern == 0x800 && code != 0x800)) {
                                            ok = false;
                                            break;
                                        }
                                        mPos++;
                                    }
                                    if (ok) {
                                        int skipped = 0;
                                        // Skips at most two entries before the last one. An entry
                                        // can be skipped if it has a bit from 0x810, or if it is
                                        // exactly 0x8000 and sits third from the end.
                                        while (mPos < mask.length - 1) {
                                            final int code = mask[mPos];
                                            if (((code & 0x810) == 0 && (code != 0x8000 || mPos != mask.length - 3))
                                                    || skipped >= 2) {
                                                break;
                                            }
                                            mPos++;
                                            skipped++;
                                        }
                                        // The match only succeeds if the skipping stops on the
                                        // final mask entry and that entry has a bit from 0x600.
                                        if (mPos == mask.length - 1 && (mask[mPos] & 0x600) != 0) {
                                            matched = true;
                                            break outer;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    action = matched ? "sanctify" : "";
                }
            }
        }

        // The last resort scores the raw text, not the normalized text, against the sanctify
        // templates, and runs only when no action was found and at least one template exists.
        if (action.isEmpty()
                && JournalCodec.sanctifyTemplates.length > 0
                && JournalCodec.similarityScore(text, JournalCodec.sanctifyTemplates) >= 0.8) {
            return "sanctify";
        }

        return action;
    }

    /**
     * Returns fixed scores. Any label not listed, including "line", "finish", "pause" and an empty
     * label, gets 0.0.
     */
    public static double confidenceOf(final String action) {
        if (action.equals("confirm_finish")) return 0.8;
        if (action.equals("sanctify")) return 0.7;
        if (action.equals("mistake") || action.equals("mistake_clear")) return 0.65;
        return 0.0;
    }

    public static boolean isCurrentLine(final String value) {
        final VoicePrefs s = settings;
        // An empty custom phrase never matches, so this returns false when no custom line phrase
        // is configured.
        return !s.linePhrase.isEmpty()
                && !containsNonHebrew(value)
                && normalize(value).equals(s.linePhrase);
    }

    /**
     * A configured custom line phrase takes priority over everything else: an exact normalized
     * match returns "line" only if lineCommand is enabled. While a custom phrase is set, the
     * built-in "line" phrases are turned off. Each other action group is gated by its own flag,
     * and "sanctify", "confirm_finish" and "cancel_finish" pass through without any gate.
     */
    public static String resolveAction(final String text) {
        final VoicePrefs s = settings;
        final String action = classifyDetailed(text);

        if (!s.linePhrase.isEmpty()) {
            if (!containsNonHebrew(text) && normalize(text).equals(s.linePhrase)) {
                return s.lineCommand ? "line" : "";
            }
            if (action.equals("line")) return "";
        }

        if (action.equals("line"))                                       return s.lineCommand    ? action : "";
        if (action.equals("finish"))                                      return s.finishCommand  ? action : "";
        if (action.equals("pause") || action.equals("resume"))           return s.pauseCommand   ? action : "";
        if (action.equals("mistake") || action.equals("mistake_clear"))  return s.mistakeCommand ? action : "";
        return action;
    }

    /**
     * Returns "" when the phrase is acceptable or blank, and otherwise returns a Hebrew error
     * message. The checks run in order: no Hebrew letters, disallowed characters, fewer than three
     * letters, more than four words, then a clash with an existing command.
     */
    public static String validate(final String value) {
        final String normalized = normalize(value);

        if (value != null && !value.trim().isEmpty() && normalized.isEmpty()) {
            return "רק אותיות עבריות.";
        }
        if (normalized.isEmpty()) {
            return "";
        }
        // Before the character filter runs, it strips vowel marks, whitespace, quote marks
        // including the Hebrew geresh and gershayim, and common punctuation.
        if (value != null && value.replaceAll("[\\u0591-\\u05C7\\s\"'״׳.,!?-]", "").chars().anyMatch(new ExcludedRangeFilter())) {
            return "רק אותיות עבריות.";
        }
        // Spaces are not counted, so "א ב" has two letters and is rejected as too short.
        if (normalized.replace(" ", "").length() < 3) {
            return "קצר מדי — לפחות שלוש אותיות, כדי שרעש קצר לא ייחשב.";
        }
        final String[] words = normalized.split(" ");
        if (words.length > 4) {
            return "עד ארבע מילים.";
        }

        final String action = classifyDetailed(normalized);
        // A phrase that classifies as "line" is allowed, because it is the command that the custom
        // phrase replaces.
        if (!action.isEmpty() && !action.equals("line")) {
            return "זו כבר פקודה אחרת באפליקציה. בחר מילה אחרת.";
        }
        return "";
    }

    /**
     * Only letters outside U+05D0 to U+05EA count, so digits, punctuation and Hebrew vowel marks
     * return false, and so does null.
     */
    public static boolean containsNonHebrew(final String value) {
        if (value == null) return false;
        for (int i = 0; i < value.length(); ) {
            final int cp = value.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isLetter(cp) && (cp < '\u05D0' || cp > '\u05EA')) return true;
        }
        return false;
    }
}
