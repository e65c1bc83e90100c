/*
 * Converts writing programs between the in-memory PacedMeter and their JSON form, checks and
 * merges backups, projects and drafts, and edits finished programs row by row. Each edit copies
 * the JSON entry, changes its arrays, then sends it through programFromJson and programToJson, so
 * every per-row array comes out aligned with rows. Speech is scored with letterMasks, which turns
 * Hebrew text into sound-class bit masks that similarityScore, wordsMatch and sanctifyFeedback
 * compare. The same class also decodes temperature and humidity from four Bluetooth advertisement
 * formats and derives ten-character codes from a SHA-256 digest. All members are static; the
 * public arrays and sanctifyTemplates are the only static state.
 */
package il.fendano.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Only static members are declared, and the abstract modifier keeps the class from being
 * instantiated.
 */
public abstract class JournalCodec {
    /* Expand a saved program into an in-memory PacedMeter */
    public static PacedMeter programFromJson(JSONObject o) {
        // The program is built idle and each field is read with an opt getter, so a missing key
        // takes a default instead of throwing: mode free, target 20, startLine 1, paceInterval
        // 210000 ms (from the duration key) and autoFinish true.
        PacedMeter p = new PacedMeter();
        p.id = o.optString("id"); p.mode = o.optString("mode", "free"); p.label = o.optString("label");
        // The project is kept as JSON text, empty when the key is absent or not an object. A saved
        // pauseCount is raised to at least -1, so -5 loads as -1, and an absent one also becomes
        // -1.
        p.projectJson = o.optJSONObject("project") == null ? "" : o.optJSONObject("project").toString(); p.pauseCount = o.has("pauseCount") ? Math.max(-1, o.optInt("pauseCount", -1)) : -1;
        p.target = o.optInt("target", 20); p.startLine = o.optInt("startLine", 1);
        p.page = o.optString("page", ""); p.paceInterval = o.optLong("duration", 210000);
        p.startedAt = o.optLong("startedAt"); p.endedAt = o.optLong("endedAt");
        p.finished = o.optBoolean("finished"); p.autoFinish = o.optBoolean("autoFinish", true); p.finishReason = o.optString("finishReason", "");

        // Only rows decides how many rows are created; every other per-row array is optional and
        // is read at the same index.
        JSONArray rows = o.optJSONArray("rows"), endedAt = o.optJSONArray("rowEndedAt"),
                startedAt = o.optJSONArray("rowStartedAt"), partial = o.optJSONArray("rowPartial"),
                mistake = o.optJSONArray("rowMistake"), mistakeNote = o.optJSONArray("rowMistakeNote"),
                rowByWriter = o.optJSONArray("rowByWriter");
        p.currentPartial = o.optBoolean("currentPartial");
        p.currentMistake = o.optBoolean("currentMistake");
        p.currentMistakeNote = normalizeNote(o.optString("currentMistakeNote", ""));
        // rowEdits is kept as JSON array text, "[]" when absent, and programToJson parses it
        // again.
        p.currentRowStartedAt = o.optLong("currentRowStartedAt"); p.rowEdits = o.optJSONArray("rowEdits") == null ? "[]" : o.optJSONArray("rowEdits").toString();
        // The loop runs over rows alone, so extra entries in the other arrays are dropped and
        // short or missing arrays give 0, false or an empty note through the opt getters. Negative
        // durations clamp to 0.
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            p.rows.add(Math.max(0, rows.optLong(i))); p.rowEndedAt.add(endedAt == null ? 0 : endedAt.optLong(i));
            p.rowStartedAt.add(startedAt == null ? 0 : startedAt.optLong(i));
            p.rowPartial.add(partial != null && partial.optBoolean(i));
            p.rowMistake.add(mistake != null && mistake.optBoolean(i));
            // Notes pass through normalizeNote, so whitespace is collapsed and length capped on
            // load, as on the other paths.
            p.rowMistakeNote.add(normalizeNote(mistakeNote == null ? "" : mistakeNote.optString(i, "")));
            // A writer flag that is absent or past the array end takes isFreeMode(), the same
            // default that programToJson pads with.
            p.rowByWriter.add(rowByWriter != null && i < rowByWriter.length() ? rowByWriter.optBoolean(i, p.isFreeMode()) : p.isFreeMode());
        }
        /* Rebuild sanctity coverage from the saved lists; a line counts in only
           one of declared, partial and missed, in that order. */
        JSONArray declared = o.optJSONArray("sanctifyDeclared");
        JSONArray missed = o.optJSONArray("sanctifyMissed");
        JSONArray partialNames = o.optJSONArray("sanctifyPartial");
        JSONArray strayNames = o.optJSONArray("sanctifyExtra");
        // Entries that are not positive, including non-numbers that optInt reads as 0, are skipped
        // in all four lists.
        if (declared != null) for (int i = 0; i < declared.length(); i++) { int n = declared.optInt(i); if (n > 0) p.sanctifyDeclared.add(n); }
        if (partialNames != null) for (int i = 0; i < partialNames.length(); i++) { int n = partialNames.optInt(i); if (n > 0 && !p.sanctifyDeclared.contains(n)) p.sanctifyPartial.add(n); }
        if (missed != null) for (int i = 0; i < missed.length(); i++) { int n = missed.optInt(i); if (n > 0 && !p.sanctifyDeclared.contains(n) && !p.sanctifyPartial.contains(n)) p.sanctifyMissed.add(n); }
        // The extra list is filled independently of the other three and only rejects repeats of
        // its own values.
        if (strayNames != null) for (int i = 0; i < strayNames.length(); i++) { int n = strayNames.optInt(i); if (n > 0 && !p.sanctifyExtra.contains(n)) p.sanctifyExtra.add(n); }
        // lineStart comes from totalCost() after the rows are added. baseCount is the saved
        // elapsed but never less than lineStart, so an elapsed below the row total is raised to
        // it. active is cleared, so the returned program starts not running.
        p.lineStart = p.totalCost(); p.baseCount = Math.max(p.lineStart, o.optLong("elapsed")); p.active = false; return p;
    }

    /**
     * Second word of the triple that countSanctifications looks for; a match must be exact after
     * normalizing.
     */
    public static final String[] sanctityWords = {"\u05e7\u05d3\u05d5\u05e9\u05ea", "\u05e7\u05d3\u05e9\u05ea"};
    /**
     * Third word of that triple; any one of these entries completes it.
     */
    public static final String[] divineNameWords = {"\u05d4\u05e9\u05dd", "\u05d4", "\u05e9\u05de\u05d5", "\u05e9\u05dd"};
    /**
     * Each inner array starts with a command key such as line or finish, followed by the phrases
     * listed for that command.
     */
    public static final String[][] commandPhrases = {
        {"line", "\u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05e9\u05d5\u05e8\u05d4",
            "\u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05d0\u05ea \u05d4\u05e9\u05d5\u05e8\u05d4",
            "\u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05d4\u05e9\u05d5\u05e8\u05d4", "\u00b7",
            "\u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05e9\u05d5\u05d1"},
        {"finish", "\u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05db\u05ea\u05d9\u05d1\u05d4",
            "\u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05ea\u05d5\u05db\u05e0\u05d9\u05ea",
            "\u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05e2\u05de\u05d5\u05d3",
            "\u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05d0\u05ea \u05d4\u05db\u05ea\u05d9\u05d1\u05d4",
            "\u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05d0\u05ea \u05d4\u05ea\u05d5\u05db\u05e0\u05d9\u05ea",
            "\u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05d0\u05ea \u05d4\u05e2\u05de\u05d5\u05d3"},
        {"pause", "\u05e2\u05e6\u05d5\u05e8 \u05db\u05ea\u05d9\u05d1\u05d4"},
        {"resume", "\u05d4\u05de\u05e9\u05da \u05db\u05ea\u05d9\u05d1\u05d4"},
        {"confirm_finish", "\u05de\u05d0\u05e9\u05e8 \u05e1\u05d9\u05d5\u05dd"},
        {"cancel_finish", "\u05d1\u05d8\u05dc \u05e1\u05d9\u05d5\u05dd", "\u00b7",
            "\u05d1\u05d8\u05dc \u05e1\u05d9\u05de\u05ea"}
    };

    /**
     * Each entry is the first word of one or more of the commandPhrases phrases.
     */
    public static final String[] commandWords = {"\u05e1\u05d9\u05d9\u05de\u05ea\u05d9", "\u05e2\u05e6\u05d5\u05e8",
            "\u05d4\u05de\u05e9\u05da", "\u05d1\u05d8\u05dc", "\u05de\u05d0\u05e9\u05e8"};

    /* Groups Hebrew consonants into sound classes as bit masks; vowel letters and
       other characters are dropped and repeated classes collapse into one. */
    public static int[] letterMasks(String text) {
        text = text.replace("\u05d5\u05d5", "\u05d1");
        // The buffer is sized to the text, the most masks possible; n counts the masks kept so
        // far.
        int n = 0; int[] mask = new int[text.length()];
        for (int i = 0; i < text.length(); i++) {
            int m = switch (text.charAt(i)) {
                    case '\u05d1' -> 3; case '\u05d2' -> 4; case '\u05d3', '\u05d8' -> 24;
                    case '\u05d6' -> 2080; case '\u05d7', '\u05da', '\u05db', '\u05e7' -> 192;
                    case '\u05dc' -> 256; case '\u05dd', '\u05de' -> 512; case '\u05df', '\u05e0' -> 1024;
                    case '\u05e1', '\u05e9' -> 2048; case '\u05e3', '\u05e4' -> 12288;
                    case '\u05e5', '\u05e6' -> 18432; case '\u05e8' -> 32768; case '\u05ea' -> 2064; default -> 0;
                }; if (m != 0 && (n <= 0 || mask[n-1] != m)) mask[n++] = m;
        }
        // Copies out only the n masks kept.
        int[] out = new int[n]; System.arraycopy(mask, 0, out, 0, n); return out;
    }

    /**
     * sanctifyFeedback scores the heard text against these phrases in this order and names the
     * first one that reaches 0.8.
     */
    public static final String[] suggestionPhrases = {
        "\u05e7\u05d3\u05d5\u05e9 \u05d4\u05e9\u05dd",
        "\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9", "\u05dc\u05e9\u05dd \u05e9\u05de\u05d9\u05dd",
        "\u05e7\u05d3\u05d5\u05e9 \u05e7\u05d3\u05d5\u05e9 \u05e7\u05d3\u05d5\u05e9",
        "\u05d4\u05e9\u05dd \u05d9\u05ea\u05d1\u05e8\u05da",
        "\u05d5\u05d4\u05d9\u05d9\u05ea\u05dd \u05e7\u05d3\u05e9\u05d9\u05dd \u05db\u05d9 \u05e7\u05d3\u05d5\u05e9 \u05d0\u05e0\u05d9",
        "\u05d0\u05ea\u05dd \u05d7\u05d8\u05d0\u05ea\u05dd \u05d7\u05d8\u05d0\u05d4 \u05d2\u05d3\u05dc\u05d4",
        "\u05d5\u05d9\u05e7\u05e8\u05d0 \u05d1\u05e9\u05dd \u05d4\u05e9\u05dd",
        "\u05d1\u05e8\u05d5\u05da \u05d4\u05e9\u05dd", "\u05d1\u05e2\u05d6\u05e8\u05ea \u05d4\u05e9\u05dd",
        "\u05dc\u05e9\u05dd \u05d9\u05d7\u05d5\u05d3", "\u05e7\u05d9\u05d3\u05d5\u05e9", "\u05e7\u05d3\u05d9\u05e9",
        "\u05e9\u05de\u05e2 \u05d9\u05e9\u05e8\u05d0\u05dc",
        "\u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05e9\u05d5\u05e8\u05d4",
        "\u05e1\u05d9\u05d9\u05de\u05ea\u05d9 \u05db\u05ea\u05d9\u05d1\u05d4",
        "\u05e2\u05e6\u05d5\u05e8 \u05db\u05ea\u05d9\u05d1\u05d4", "\u05d8\u05e2\u05d5\u05ea",
        "\u05d5\u05d9\u05e7\u05d3\u05e9 \u05d0\u05ea\u05d5",
        "\u05e7\u05d3\u05e9 \u05dc\u05d9 \u05db\u05dc \u05d1\u05db\u05d5\u05e8",
        "\u05db\u05d9 \u05e7\u05d3\u05d5\u05e9 \u05d4\u05d5\u05d0",
        "\u05d5\u05d4\u05ea\u05e7\u05d3\u05e9\u05ea\u05dd \u05d5\u05d4\u05d9\u05d9\u05ea\u05dd \u05e7\u05d3\u05e9\u05d9\u05dd",
        "\u05e9\u05dd \u05d4\u05e9\u05dd", "\u05e7\u05d3\u05e9\u05d9\u05dd \u05ea\u05d4\u05d9\u05d5",
        "\u05dc\u05e9\u05de\u05d5\u05e8 \u05d0\u05ea \u05d4\u05e9\u05d1\u05ea",
        "\u05d5\u05d9\u05e7\u05d3\u05e9\u05d4\u05d5", "\u05de\u05e9\u05d4 \u05e2\u05d1\u05d3 \u05d4\u05e9\u05dd",
        "\u05e9\u05dc\u05d5\u05dd \u05e2\u05dc\u05d9\u05db\u05dd"
    };

    /**
     * Starts empty; being volatile, an array assigned to it by one thread is seen by other threads
     * without locking.
     */
    public static volatile String[] sanctifyTemplates = new String[0];

    /* Best similarity (0..1) between any run of up to six words of the text and a
       candidate, by edit distance over letter classes; 0 when a negation word is heard. */
    public static double similarityScore(String note, String[] candidates) {
        // The note is normalized first and split on single spaces; an empty result scores 0.
        String s = HebrewCommandClassifier.normalize(note);
        if (s.isEmpty()) return 0;
        String[] words = s.split(" ");
        // One negation word anywhere in the note makes the score 0 for every candidate.
        for (String w : words) if (isNegationWord(w)) return 0;
        double best = 0;
        for (String c : candidates) {
            // Spaces are removed from the candidate so it is compared as one run of masks;
            // candidates with fewer than four masks are never scored.
            String t = HebrewCommandClassifier.normalize(c).replace(" ", "");
            int[] cm = letterMasks(t); if (cm.length < 4) continue;
            // Each window is one to six consecutive words joined without spaces, grown one word at
            // a time from each start, and letterMasks is recomputed for every window.
            for (int start = 0; start < words.length; start++) {
                StringBuilder phrase = new StringBuilder();
                for (int end = start; end < words.length && end < start + 6; end++) {
                    phrase.append(words[end]);
                    int[] m = letterMasks(phrase.toString());
                    // Windows whose mask count differs from the candidate's by more than three, or
                    // that fail hasTrailingMark, are skipped before the distance table is built.
                    if (Math.abs(m.length - cm.length) > 3 || !hasTrailingMark(m)) continue;
                    // Edit distance between the window masks and the candidate masks; the first
                    // row and column count pure insertions and deletions at cost 1 each.
                    int[][] dp = new int[m.length + 1][cm.length + 1];
                    for (int i = 0; i <= m.length; i++) dp[i][0] = i;
                    for (int j = 0; j <= cm.length; j++) dp[0][j] = j;
                    // Substitution is free when the two masks share a bit and are both, or both
                    // not, exactly the 2048 class. So 2080 against 2048 shares bit 2048 but still
                    // costs 1, while 24 against 2064 shares bit 16 and costs 0.
                    for (int i = 1; i <= m.length; i++) for (int j = 1; j <= cm.length; j++)
                        dp[i][j] = Math.min(Math.min(dp[i-1][j] + 1, dp[i][j-1] + 1),
                                dp[i-1][j-1] + ((m[i-1] & cm[j-1]) != 0
                                && (m[i-1] == 1 << 11) == (cm[j-1] == 1 << 11) ? 0 : 1));
                    // The distance is scaled by the longer length: a 5-mask window one edit from a
                    // 4-mask candidate scores 1 - 1/5 = 0.8. best keeps the maximum over all
                    // candidates and windows.
                    best = Math.max(best, 1d - (double) dp[m.length][cm.length]
                            / Math.max(m.length, cm.length));
                }
            }
        }
        return best;
    }

    /**
     * now goes to totalAt for elapsed, and current is elapsed minus lineStart, floored at 0.
     * Callers that rebuild finished entries pass 0.
     */
    public static JSONObject programToJson(PacedMeter p, long now) throws JSONException {
        long e = p.totalAt(now);
        ArrayList<Long> rowDurations, rowEnds, rowStarts;
        // Each list is copied under the program's lock before it is serialised; the row times in
        // the same block as the rows, so they stay aligned.
        synchronized (p) { rowDurations = new ArrayList<>(p.rows); rowEnds = new ArrayList<>(p.rowEndedAt); rowStarts = new ArrayList<>(p.rowStartedAt); }
        // An empty projectJson is written as JSON null; otherwise it is parsed again here, like
        // rowEdits, so malformed stored text throws JSONException.
        JSONObject o = new JSONObject().put("id", p.id).put("mode", p.mode).put("label", p.label)
                .put("project", p.projectJson.isEmpty() ? JSONObject.NULL : new JSONObject(p.projectJson)).put("pauseCount", p.pauseCount)
                .put("target", p.target).put("startLine", p.startLine).put("page", p.page)
                .put("duration", p.paceInterval).put("startedAt", p.startedAt).put("endedAt", p.endedAt)
                .put("elapsed", e).put("current", Math.max(0, e - p.lineStart)).put("completedTime", p.totalCost())
                .put("lineStart", p.lineStart).put("running", p.active).put("finished", p.finished)
                .put("autoFinish", p.autoFinish).put("finishReason", p.finishReason).put("rowEdits", new JSONArray(p.rowEdits))
                .put("rows", new JSONArray(rowDurations))
                .put("rowEndedAt", new JSONArray(rowEnds))
                .put("rowStartedAt", new JSONArray(rowStarts));
        ArrayList<Boolean> partialRows;
        /* Keep all per-row vectors aligned with rows. */
        synchronized (p) { partialRows = new ArrayList<>(p.rowPartial); while (partialRows.size() < p.rows.size()) partialRows.add(false); }
        o.put("rowPartial", new JSONArray(partialRows)).put("currentPartial", p.currentPartial);
        ArrayList<Boolean> byWriterRows;
        // Writer flags are both trimmed and padded to the row count, the padding taking
        // isFreeMode() as programFromJson does.
        synchronized (p) {
            byWriterRows = new ArrayList<>(p.rowByWriter);
            while (byWriterRows.size() > p.rows.size()) byWriterRows.remove(byWriterRows.size() - 1);
            while (byWriterRows.size() < p.rows.size()) byWriterRows.add(p.isFreeMode());
        }
        o.put("rowByWriter", new JSONArray(byWriterRows));
        ArrayList<Boolean> mistakeRows;
        // Mistake flags pad with false and notes with "", the same way as rowPartial.
        synchronized (p) { mistakeRows = new ArrayList<>(p.rowMistake); while (mistakeRows.size() < p.rows.size()) mistakeRows.add(false); }
        o.put("rowMistake", new JSONArray(mistakeRows));
        ArrayList<String> mistakeNotes;
        synchronized (p) { mistakeNotes = new ArrayList<>(p.rowMistakeNote); while (mistakeNotes.size() < p.rows.size()) mistakeNotes.add(""); }
        o.put("rowMistakeNote", new JSONArray(mistakeNotes))
         .put("currentMistake", p.currentMistake)
         .put("currentMistakeNote", p.currentMistakeNote);
        // The four sanctity collections are written in their stored order, together with
        // currentRowStartedAt.
        synchronized (p) {
            o.put("sanctifyDeclared", new JSONArray(p.sanctifyDeclared))
             .put("sanctifyMissed", new JSONArray(p.sanctifyMissed))
             .put("sanctifyPartial", new JSONArray(p.sanctifyPartial))
             .put("sanctifyExtra", new JSONArray(p.sanctifyExtra))
             .put("currentRowStartedAt", p.currentRowStartedAt);
        }
        long average = 0;
        // average is totalCost() divided by the row count in integer arithmetic, so 1000 ms over 3
        // rows gives 333; with no rows it stays 0.
        synchronized (p) { if (!p.rows.isEmpty()) average = p.totalCost() / p.rows.size(); }
        return o.put("average", average);
    }

    /* Same letter classes as letterMasks, collected through a list. */
    public static int[] letterMaskList(String text) {
        // Gives the same masks as letterMasks, including the doubled-letter replacement and run
        // collapsing; wordsMatch and isNegationToken use this form.
        ArrayList<Integer> out = new ArrayList<>();
        text = text.replace("\u05d5\u05d5", "\u05d1");
        for (int i = 0; i < text.length(); i++) {
            int m = switch (text.charAt(i)) { case '\u05d1' -> 3; case '\u05d2' -> 4;
                case '\u05d3', '\u05d8' -> 24; case '\u05d6' -> 2080; case '\u05d7', '\u05da', '\u05db', '\u05e7' -> 192;
                case '\u05dc' -> 256; case '\u05dd', '\u05de' -> 512; case '\u05df', '\u05e0' -> 1024;
                case '\u05e1', '\u05e9' -> 2048; case '\u05e3', '\u05e4' -> 12288; case '\u05e5', '\u05e6' -> 18432;
                case '\u05e8' -> 32768; case '\u05ea' -> 2064; default -> 0; };
            // The boxed last element is unboxed for the comparison, so equal classes collapse here
            // exactly as in letterMasks.
            if (m != 0 && (out.isEmpty() || out.get(out.size() - 1) != m)) out.add(m);
        }
        int[] result = new int[out.size()];
        for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        return result;
    }

    /* Two words match when their leading vowel letters agree and every letter
       class overlaps position by position. */
    public static boolean wordsMatch(String a, String b) {
        // Either word being empty means no match.
        if (a.isEmpty() || b.isEmpty()) return false;
        // Only the first characters are tested. A guttural-initial a needs a guttural-initial b
        // unless b is the one listed word, and a guttural-initial b always needs a
        // guttural-initial a.
        boolean aGutt = isGuttural(a.charAt(0)), bGutt = isGuttural(b.charAt(0));
        if (aGutt && !bGutt && !b.equals("\u05db\u05ea\u05d9\u05d1\u05d4")) return false;
        if (bGutt && !aGutt) return false;
        if (b.charAt(0) == '\u05d4' && a.charAt(0) != '\u05d4') return false;
        int[] x = letterMaskList(a), y = letterMaskList(b);
        // The words then need the same number of masks, at least one, and each pair at the same
        // index must share a bit; unlike similarityScore, no insertion or deletion is allowed.
        if (x.length != y.length || x.length == 0) return false;
        for (int i = 0; i < x.length; i++) if ((x[i] & y[i]) == 0) return false;
        return true;
    }

    /* True when a ש/ס class comes before any כ/ק/ח class letter and one follows it. */
    public static boolean hasTrailingMark(int[] masks) {
        // Scans left to right, and any mask with a bit of 0xC0 (the 192 class) before the first
        // mask exactly equal to 2048 gives false. [2048, 256, 192] gives true, [192, 2048, 192]
        // gives false, and [2080, 192] gives false because 2080 is not exactly 2048.
        for (int i = 0; i < masks.length; i++) {
            if ((masks[i] & 0xC0) != 0) return false;
            if (masks[i] == 1 << 11) {
                for (int j = i + 1; j < masks.length; j++)
                    if ((masks[j] & 0xC0) != 0) return true;
                // Only the first exact 2048 counts; with no 0xC0 mask after it the answer is
                // false.
                return false;
            }
        }
        return false;
    }

    public static boolean isNegationWord(String word) {
        // A word counts as negation when it reduces to a single mask of 256 or 1024, or when it
        // equals one of the two listed words exactly.
        int[] m = letterMasks(word);
        if ((m.length == 1 && (m[0] == 1 << 8 || m[0] == 1 << 10))
                || word.equals("\u05e2\u05d5\u05d3") || word.equals("\u05d0\u05dc")) return true;
        return false;
    }

    public static boolean isNegationToken(String word) {
        // Same test as isNegationWord, built on letterMaskList, which yields the same masks.
        int[] m = letterMaskList(word);
        if ((m.length == 1 && (m[0] == 1 << 8 || m[0] == 1 << 10))
                || word.equals("\u05e2\u05d5\u05d3") || word.equals("\u05d0\u05dc")) return true;
        return false;
    }

    public static boolean isGuttural(char c) {
        // Five letters count; the test takes one char, so callers pass only a word's first
        // character.
        return c == '\u05d0' || c == '\u05d4' || c == '\u05d5' || c == '\u05d9' || c == '\u05e2';
    }

    /**
     * Each entry holds one value that is a letterMasks class or the union of two, such as 259 =
     * 256 | 3 and 1536 = 512 | 1024, so a bit test against it accepts either class.
     */
    public static final int[][] letterFlags = {{259}, {2048}, {1536}, {192}, {24}, {2048}};

    /* Counts spoken sanctification phrases: the "for the sake of" word, a
       sanctity word and a divine-name word in a row. */
    public static int countSanctifications(String text) {
        // The text is normalized and split on single spaces; an empty text holds no phrases.
        String normalized = HebrewCommandClassifier.normalize(text);
        if (normalized.isEmpty()) return 0;
        String[] words = normalized.split(" ");
        int i = 0, count = 0;
        scan:
        while (true) {
            // The scan ends when fewer than three words remain from i.
            if (i + 2 >= words.length) return count;
            // A phrase is this word, then an exact sanctityWords entry, then an exact
            // divineNameWords entry. A match moves i past all three, so phrases never overlap; any
            // other outcome moves i by one. With words [x, a, b, c] where a b c form a phrase, i =
            // 1 matches, count becomes 1 and the scan stops at i = 4.
            if (words[i].equals("\u05dc\u05e9\u05dd")) {
                for (String sanctity : sanctityWords) {
                    if (sanctity.equals(words[i + 1])) {
                        for (String name : divineNameWords) {
                            if (name.equals(words[i + 2])) {
                                count++;
                                i += 3;
                                continue scan;
                            }
                        }
                        // A matched sanctity word whose next word is no divine name ends the
                        // search at this i, since the two sanctity words differ and no second one
                        // can match.
                        break;
                    }
                }
            }
            i++;
        }
    }

    /* Rank of a code; unknown codes rank 0. */
    public static int codeRank(int code) {
        // Codes 3 and 22 rank 4, 26 ranks 3, 7 ranks 2, 11 ranks 1, and every other code ranks 0.
        if (code != 3) {
            if (code == 7) return 2;
            if (code == 11) return 1;
            if (code != 22) {
                if (code != 26) return 0;
                return 3;
            }
        }
        return 4;
    }

    /**
     * Only codes 7 and 26 are paced; codeRank ranks them 2 and 3.
     */
    public static boolean isPacedCode(int code) { return code == 7 || code == 26; }

    public static long requireLong(JSONObject o, String key, long min, long max) throws JSONException {
        // get throws when the key is missing; strings and booleans are rejected rather than
        // converted.
        Object raw = o.get(key);
        if (!(raw instanceof Number n)) throw new JSONException("invalid number: " + key);
        double d = n.doubleValue(); long v = n.longValue();
        // d != v rejects fractions, since 2.5 has longValue 2. NaN and infinities are rejected
        // explicitly, and then the inclusive min and max are applied.
        if (Double.isNaN(d) || Double.isInfinite(d) || d != v || v < min || v > max)
            throw new JSONException("out of range: " + key);
        return v;
    }
    public static long requireArrayLong(JSONArray a, int i, long max) throws JSONException {
        // Wraps the element in a one-key object so requireLong can check it with a minimum of 0; a
        // JSON null or a non-number element fails.
        return requireLong(new JSONObject().put("n", a.get(i)), "n", 0, max);
    }
    public static String requireText(int maxChars, String key, JSONObject o) throws JSONException {
        // The value must be present and of type String; it is not trimmed and may be empty.
        Object raw = o.get(key);
        if (!(raw instanceof String s) || s.length() > maxChars) throw new JSONException("invalid text: " + key);
        return s;
    }
    public static String requireShortText(int maxChars, String key, JSONObject o) throws JSONException {
        // The length limit applies to the untrimmed string, blank strings are rejected, and the
        // trimmed text is returned.
        Object raw = o.get(key);
        if (!(raw instanceof String s) || s.trim().isEmpty() || s.length() > maxChars)
            throw new JSONException("invalid project " + key);
        return s.trim();
    }
    public static long requireProjectLong(JSONObject o, String key, long min, long max) throws JSONException {
        // Same checks as requireLong, with project-specific messages.
        Object raw = o.get(key);
        if (!(raw instanceof Number n)) throw new JSONException("invalid project " + key);
        double d = n.doubleValue(); long v = n.longValue();
        if (!Double.isFinite(d) || d != v || v < min || v > max) throw new JSONException("invalid project " + key);
        return v;
    }

    /* Collapses whitespace and control characters into single spaces and caps the note at 200 chars. */
    public static String normalizeNote(String note) {
        // null becomes the empty string.
        if (note == null) return "";
        StringBuilder out = new StringBuilder();
        boolean pendingSpace = false;
        int i = 0;
        while (i < note.length()) {
            int cp = note.codePointAt(i);
            i += Character.charCount(cp);
            // Whitespace and control code points only set a pending space, and only once some
            // output exists. So a tab and newline between two words become one space, and leading
            // and trailing runs vanish.
            if (cp == '\t' || cp == '\n' || cp == '\r' || Character.isSpaceChar(cp) || Character.isISOControl(cp)) {
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) {
                out.append(' ');
                pendingSpace = false;
            }
            out.appendCodePoint(cp);
            // Output stops as soon as its length reaches 200 chars; the check follows each
            // appended code point.
            if (out.length() >= 200) break;
        }
        return out.toString();
    }

    public static JSONObject normalizeProject(JSONObject o) throws JSONException {
        // kind is trimmed and must be exactly one of the four listed values.
        String kind = requireShortText(20, "kind", o);
        if (!kind.matches("torah|mezuzah|tefillin|other")) throw new JSONException("project kind");
        // archived, when present, must be a real JSON boolean; when absent it becomes false.
        if (o.has("archived") && !(o.get("archived") instanceof Boolean))
            throw new JSONException("archived");
        // The project is rebuilt from the listed keys only, so any other key in the input is
        // dropped; id, name and unitLabel come back trimmed.
        JSONObject out = new JSONObject()
            .put("id", requireShortText(160, "id", o))
            .put("name", requireShortText(80, "name", o))
            .put("kind", kind)
            .put("unitLabel", requireShortText(30, "unitLabel", o))
            .put("linesPerUnit", requireProjectLong(o, "linesPerUnit", 1, 1_000_000))
            .put("priceAgorot", requireProjectLong(o, "priceAgorot", 0, 1_000_000_000))
            .put("archived", o.optBoolean("archived", false));
        // pages and linesPerPage are optional: when absent or null they are left out, otherwise
        // they are range-checked.
        if (o.has("pages") && !o.isNull("pages"))
            out.put("pages", requireProjectLong(o, "pages", 0, 5_000));
        if (o.has("linesPerPage") && !o.isNull("linesPerPage"))
            out.put("linesPerPage", requireProjectLong(o, "linesPerPage", 1, 1_000));
        /* pageMarks are manual per-page marks: done / partial / empty, keyed by
           page number. */
        if (o.has("pageMarks") && !o.isNull("pageMarks")) {
            Object raw = o.get("pageMarks");
            if (!(raw instanceof JSONObject marks)) throw new JSONException("pageMarks");
            JSONObject cleanMarks = new JSONObject();
            // At most 5000 marks are accepted.
            if (marks.length() > 5_000) throw new JSONException("pageMarks size");
            for (Iterator<String> it = marks.keys(); it.hasNext();) {
                String page = it.next();
                // Keys must be page numbers from 1 to 9999 written without a leading zero, so "07"
                // and "0" fail.
                if (!page.matches("[1-9][0-9]{0,3}")) throw new JSONException("pageMarks key");
                Object value = marks.get(page);
                if (!(value instanceof String mark) || !mark.matches("done|partial|empty"))
                    throw new JSONException("pageMarks value");
                cleanMarks.put(page, value);
            }
            // An empty marks object is left out of the result.
            if (cleanMarks.length() > 0) out.put("pageMarks", cleanMarks);
        }
        return out;
    }
    public static JSONArray validateProjects(JSONArray arr) throws JSONException {
        // At most 1000 projects are allowed. Each is normalized before its id is compared, so ids
        // that differ only in surrounding spaces count as duplicates.
        if (arr.length() > 1_000) throw new JSONException("too many projects");
        JSONArray out = new JSONArray(); HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = normalizeProject(arr.getJSONObject(i));
            if (!seen.add(p.getString("id"))) throw new JSONException("duplicate project");
            out.put(p);
        }
        return out;
    }
    public static String projectIdOf(JSONObject historyEntry) {
        // Returns the id inside the entry's project object, or "" when the entry has no project
        // object.
        JSONObject ref = historyEntry.optJSONObject("project");
        return ref == null ? "" : ref.optString("id");
    }
    public static JSONObject findProjectById(JSONArray projects, String id) {
        // A null or empty id never matches; otherwise the first project with that id is returned.
        if (id == null || id.isEmpty()) return null;
        for (int i = 0; i < projects.length(); i++) {
            JSONObject p = projects.optJSONObject(i);
            if (p != null && id.equals(p.optString("id"))) return p;
        }
        return null;
    }
    public static JSONArray upsertProject(JSONArray projects, JSONObject candidate) throws JSONException {
        // The candidate is normalized first, so invalid input throws before the list is read. A
        // project with the same id is replaced at its position, and every existing entry needs a
        // string id. A new id is appended only while fewer than 1000 projects exist.
        JSONObject p = normalizeProject(candidate);
        JSONArray out = new JSONArray(); boolean replaced = false;
        for (int i = 0; i < projects.length(); i++) {
            JSONObject existing = projects.getJSONObject(i);
            if (existing.getString("id").equals(p.getString("id"))) { out.put(p); replaced = true; }
            else out.put(existing);
        }
        if (!replaced) { if (out.length() >= 1_000) throw new JSONException("too many projects"); out.put(p); }
        return out;
    }
    /* Removes a project and clears its reference from the history entries that used it. */
    public static JSONObject detachProject(JSONArray projects, JSONArray history,
                                    String projectId) throws JSONException {
        // The id must name a listed project; every project with that id is then dropped.
        if (findProjectById(projects, projectId) == null) throw new JSONException("project missing");
        JSONArray keptProjects = new JSONArray();
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.getJSONObject(i);
            if (!projectId.equals(project.optString("id"))) keptProjects.put(project);
        }
        JSONArray updatedHistory = new JSONArray(); int detached = 0;
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.getJSONObject(i);
            if (projectId.equals(projectIdOf(entry))) {
                // Matching entries are copied through their JSON text before project is set to
                // null, so the caller's history objects stay unchanged; other entries are reused
                // as they are.
                updatedHistory.put(new JSONObject(entry.toString()).put("project", JSONObject.NULL));
                detached++;
            } else updatedHistory.put(entry);
        }
        // Returns the new lists and how many history entries lost their project.
        return new JSONObject().put("projects", keptProjects).put("history", updatedHistory)
            .put("detached", detached);
    }
    /* Sets page marks over an inclusive page range; an empty mark clears them. */
    public static JSONArray markPages(JSONArray projects, String projectId, int fromPage, int toPage,
                                      String mark) throws JSONException {
        JSONObject project = findProjectById(projects, projectId);
        if (project == null) throw new JSONException("project missing");
        if (!mark.isEmpty() && !mark.matches("done|partial|empty")) throw new JSONException("mark");
        // The page count comes from the project's pages, else 245 for the torah kind, else 0, and
        // a count of 0 makes every range fail.
        int pages = project.has("pages") ? project.optInt("pages", 0)
            : "torah".equals(project.optString("kind")) ? 245 : 0;
        // The range may be given in either order and is clipped to 1..pages: from 10 to 3 with 5
        // pages marks pages 3 to 5.
        int first = Math.max(1, Math.min(fromPage, toPage));
        int last = Math.min(pages, Math.max(fromPage, toPage));
        if (first > last) throw new JSONException("page range");
        // A copy of the project is changed and then passed to upsertProject, so the result is
        // normalized again and the input array is left unmodified.
        JSONObject updated = new JSONObject(project.toString());
        JSONObject marks = updated.optJSONObject("pageMarks");
        if (marks == null) marks = new JSONObject();
        for (int page = first; page <= last; page++) {
            if (mark.isEmpty()) marks.remove(String.valueOf(page));
            else marks.put(String.valueOf(page), mark);
        }
        // When clearing leaves no marks, the key is removed, matching normalizeProject.
        if (marks.length() > 0) updated.put("pageMarks", marks);
        else updated.remove("pageMarks");
        return upsertProject(projects, updated);
    }
    public static JSONArray mergeProjects(JSONArray projects, JSONArray incoming) throws JSONException {
        // Existing projects are kept as they are, and an incoming project is added only when its
        // id is not yet present. The whole list is then validated, so any invalid or duplicate
        // entry makes the merge throw.
        JSONArray merged = new JSONArray(projects.toString());
        for (int i = 0; i < incoming.length(); i++) {
            JSONObject project = incoming.getJSONObject(i);
            if (findProjectById(merged, project.getString("id")) == null) merged.put(project);
        }
        return validateProjects(merged);
    }
    /* Keeps all current entries, then adds incoming entries whose ids are neither
       excluded nor already present. */
    public static JSONArray mergeHistory(JSONArray current, JSONArray excluded, JSONArray incoming) throws JSONException {
        // Excluded ids filter only the incoming entries; current entries are kept even when their
        // ids are excluded.
        HashSet<String> excludedIds = new HashSet<>();
        for (int i = 0; i < excluded.length(); i++) excludedIds.add(excluded.getJSONObject(i).getString("id"));
        JSONArray candidates = new JSONArray();
        for (int i = 0; i < incoming.length(); i++) {
            JSONObject entry = incoming.getJSONObject(i);
            if (!excludedIds.contains(entry.getString("id"))) candidates.put(entry);
        }
        JSONArray out = new JSONArray();
        HashSet<String> ids = new HashSet<>();
        // Current entries are copied in order without a duplicate check, and their ids then block
        // incoming entries; among incoming entries only the first of each id is added.
        for (int i = 0; i < current.length(); i++) {
            JSONObject entry = current.getJSONObject(i);
            out.put(entry);
            ids.add(entry.getString("id"));
        }
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject entry = candidates.getJSONObject(i);
            if (ids.add(entry.getString("id"))) out.put(entry);
        }
        return out;
    }
    /* Parks the current unfinished program among the drafts and takes out the
       draft of the requested project, if any. */
    public static Pair switchProjectDraft(JSONArray drafts, JSONObject current, String projectId) throws JSONException {
        JSONArray kept = new JSONArray();
        String currentId = current.optString("id");
        String currentProject = projectIdOf(current);
        // The current program counts as a draft only when it has an id and is not finished;
        // otherwise it is neither returned nor parked.
        boolean currentIsDraft = !currentId.isEmpty() && !current.optBoolean("finished");
        // When the current draft already belongs to the requested project, both inputs come back
        // unchanged.
        if (currentIsDraft && currentProject.equals(projectId)) return new Pair(drafts, current);
        JSONObject found = null;
        for (int i = 0; i < drafts.length(); i++) {
            JSONObject draft = drafts.getJSONObject(i);
            // A stored draft with the current program's id is skipped, so the parked copy of
            // current takes its place.
            if (draft.optString("id").equals(currentId)) continue;
            if (projectIdOf(draft).equals(projectId)) {
                // Two drafts for the requested project throw, as does any other draft for the
                // current project while that project's draft is being parked.
                if (found != null) throw new JSONException("duplicate draft");
                // The draft taken out is a copy with running set to false, and it is left out of
                // the kept list.
                found = new JSONObject(draft.toString());
                found.put("running", false);
            } else {
                if (currentIsDraft && projectIdOf(draft).equals(currentProject))
                    throw new JSONException("existing project draft");
                kept.put(draft);
            }
        }
        if (currentIsDraft) {
            // The parked current program is a copy marked not running, appended after the other
            // drafts.
            JSONObject saved = new JSONObject(current.toString());
            saved.put("running", false);
            kept.put(saved);
        }
        // The pair holds the new drafts list and the draft taken out, which is null when the
        // project has none.
        return new Pair(kept, found);
    }
    /* Projects of a backup, plus any project that only history entries refer to. */
    public static JSONArray projectsFromBackup(String raw) throws JSONException {
        JSONObject backup = new JSONObject(raw);
        JSONArray listed = backup.optJSONArray("projects");
        // A projects list in the backup is validated as a whole. history is required, and a
        // project that only a history entry carries is normalized and added through upsertProject,
        // the first entry with each id winning.
        JSONArray projects = listed == null ? new JSONArray() : validateProjects(listed);
        JSONArray history = backup.getJSONArray("history");
        for (int i = 0; i < history.length(); i++) {
            JSONObject project = history.getJSONObject(i).optJSONObject("project");
            if (project != null && findProjectById(projects, project.optString("id")) == null)
                projects = upsertProject(projects, project);
        }
        return projects;
    }
    public static JSONArray padRowValues(JSONArray source, int rows, boolean text) {
        // The result has exactly rows entries: text values are normalized notes, other values are
        // booleans, and a missing source or index gives "" or false.
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows; i++) {
            Object value;
            if (text) value = normalizeNote(source == null ? "" : source.optString(i, ""));
            else value = source != null && source.optBoolean(i);
            out.put(value);
        }
        return out;
    }
    /* Marks or clears a mistake on a finished row; row == rows.length() means the
       unfinished current line. */
    public static JSONObject setRowMistake(JSONObject entry, int row, boolean mistake, String note) throws JSONException {
        // Only finished programs can be edited.
        if (!entry.optBoolean("finished")) throw new JSONException("completed program required");
        JSONArray rows = entry.getJSONArray("rows");
        long total = 0; for (int i = 0; i < rows.length(); i++) total += rows.getLong(i);
        // current is the time of the unfinished last line, elapsed minus the row total: with rows
        // [100, 200] and elapsed 450 it is 150.
        long current = entry.optLong("elapsed") - total;
        // row may equal the row count only while that current time is positive.
        if (row < 0 || row > rows.length() || (row == rows.length() && current <= 0))
            throw new JSONException("row");
        JSONObject out = new JSONObject(entry.toString());
        // Clearing a mistake also clears its note.
        String cleanNote = mistake ? normalizeNote(note) : "";
        // Both arrays are rebuilt to exactly the row count, so stored arrays of any length can be
        // indexed by row.
        JSONArray mistakes = padRowValues(out.optJSONArray("rowMistake"), rows.length(), false);
        JSONArray notes = padRowValues(out.optJSONArray("rowMistakeNote"), rows.length(), true);
        if (row == rows.length()) out.put("currentMistake", mistake).put("currentMistakeNote", cleanNote);
        else {
            mistakes.put(row, mistake);
            notes.put(row, cleanNote);
        }
        out.put("rowMistake", mistakes).put("rowMistakeNote", notes);
        // A round trip through programFromJson and programToJson restores the canonical shape and
        // aligns every per-row array. programToJson does not write context, so it is copied back
        // by hand.
        JSONObject result = programToJson(programFromJson(out), 0);
        if (out.has("context") && !out.isNull("context")) result.put("context", out.get("context"));
        return result;
    }
    /* Deletes one finished row and shifts edits, sanctity lines and context samples after it. */
    public static JSONObject removeRow(JSONObject entry, int row) throws JSONException {
        if (!entry.optBoolean("finished")) throw new JSONException("completed program required");
        JSONArray rows = entry.getJSONArray("rows");
        JSONArray endedAt = entry.optJSONArray("rowEndedAt");
        JSONArray startedAt = entry.optJSONArray("rowStartedAt");
        JSONArray partial = entry.optJSONArray("rowPartial");
        JSONArray mistake = entry.optJSONArray("rowMistake");
        JSONArray mistakeNote = entry.optJSONArray("rowMistakeNote");
        JSONArray byWriter = entry.optJSONArray("rowByWriter");
        // A writer flag missing for a row defaults to true except in paced mode.
        boolean byWriterDefault = !"paced".equals(entry.optString("mode", "free"));
        // Only a finished row can be removed; the unfinished current line is not a row.
        if (row < 0 || row >= rows.length()) throw new JSONException("completed row required");
        JSONObject out = new JSONObject(entry.toString());
        JSONArray keptRows = new JSONArray();
        JSONArray keptEndedAt = new JSONArray();
        JSONArray keptStartedAt = new JSONArray();
        JSONArray keptPartial = new JSONArray();
        JSONArray keptEdits = new JSONArray();
        JSONArray keptMistake = new JSONArray();
        JSONArray keptNotes = new JSONArray();
        JSONArray keptByWriter = new JSONArray();
        // Every per-row array is rebuilt without the removed index, with defaults for missing
        // values, so all of them stay aligned with rows.
        for (int i = 0; i < rows.length(); i++) {
            if (i == row) continue;
            keptRows.put(rows.getLong(i));
            keptEndedAt.put(endedAt == null ? 0L : endedAt.optLong(i));
            keptStartedAt.put(startedAt == null ? 0L : startedAt.optLong(i));
            keptPartial.put(partial != null && partial.optBoolean(i));
            keptMistake.put(mistake != null && mistake.optBoolean(i));
            keptNotes.put(normalizeNote(mistakeNote == null ? "" : mistakeNote.optString(i, "")));
            keptByWriter.put(byWriter != null && i < byWriter.length() ? byWriter.optBoolean(i, byWriterDefault) : byWriterDefault);
        }
        JSONArray edits = entry.optJSONArray("rowEdits");
        if (edits != null) {
            for (int i = 0; i < edits.length(); i++) {
                JSONObject edit = new JSONObject(edits.getJSONObject(i).toString());
                int index = edit.getInt("rowIndex");
                // Edits on the removed row are dropped, and edits on later rows move down one
                // index; each kept edit is a copy.
                if (index != row) {
                    if (index > row) edit.put("rowIndex", index - 1);
                    keptEdits.put(edit);
                }
            }
        }
        // elapsed drops by the removed row's duration and never goes below 0.
        out.put("rows", keptRows).put("rowEndedAt", keptEndedAt).put("rowStartedAt", keptStartedAt)
            .put("rowPartial", keptPartial).put("rowMistake", keptMistake).put("rowMistakeNote", keptNotes)
            .put("rowByWriter", keptByWriter).put("rowEdits", keptEdits)
            .put("elapsed", Math.max(0L, entry.getLong("elapsed") - rows.getLong(row)));
        int removedLine = entry.optInt("startLine", 1) + row;
        String[] sanctityFields = {"sanctifyDeclared", "sanctifyMissed", "sanctifyPartial", "sanctifyExtra"};
        for (String field : sanctityFields) {
            JSONArray values = entry.optJSONArray(field);
            if (values == null) continue;
            JSONArray kept = new JSONArray();
            for (int j = 0; j < values.length(); j++) {
                int line = values.optInt(j);
                if (line != removedLine && line >= 1) {
                    if (line > removedLine) line--;
                    kept.put(line);
                }
            }
            out.put(field, kept);
        }
        // The edited entry is rebuilt in canonical form before context is handled, because
        // programToJson does not carry context.
        JSONObject result = programToJson(programFromJson(out), 0L);
        if (out.optJSONObject("context") != null) {
            JSONObject context = new JSONObject(out.getJSONObject("context").toString());
            JSONArray samples = context.optJSONArray("samples");
            JSONArray keptSamples = new JSONArray();
            // The row covers [rowStart, rowEnd) on the elapsed timeline, where rowStart is the sum
            // of the earlier durations. With rows [100, 200, 300] and row 1 the window is [100,
            // 300): a sample at 150 is dropped, 350 becomes 150, and 50 stays.
            long rowStart = 0L;
            for (int i = 0; i < row; i++) rowStart += rows.getLong(i);
            long rowEnd = rows.getLong(row) + rowStart;
            if (samples != null) {
                for (int i = 0; i < samples.length(); i++) {
                    JSONObject sample = new JSONObject(samples.getJSONObject(i).toString());
                    long at = sample.getLong("elapsedMs");
                    if (at < rowStart || at >= rowEnd) {
                        if (at >= rowEnd) sample.put("elapsedMs", at - (rowEnd - rowStart));
                        keptSamples.put(sample);
                    }
                }
            }
            // samples is always written, and it is empty when the context had none.
            context.put("samples", keptSamples);
            result.put("context", context);
        }
        return result;
    }

    /* Where to continue writing after the most recent program, when that program
       began at the given page and line; null otherwise. */
    public static JSONObject continuationPoint(JSONArray history, String page, int startLine, long since,
                                               WritingContext context) throws JSONException {
        JSONObject result = null;
        long latest = -1L;
        JSONObject latestEntry = null;
        // The latest entry with at least one row wins, timed by the later of its endedAt and
        // startedAt; on a tie the later index wins.
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.optJSONObject(i);
            if (entry == null) continue;
            JSONArray rows = entry.optJSONArray("rows");
            if (rows != null && rows.length() != 0) {
                long at = Math.max(entry.optLong("endedAt", 0L), entry.optLong("startedAt", 0L));
                if (at >= latest) {
                    latest = at;
                    latestEntry = entry;
                }
            }
        }
        if (latestEntry == null) return null;
        // A result comes only when that latest entry began at the given page and line; a null page
        // counts as "".
        if (latestEntry.optString("page", "").equals(page == null ? "" : page)
                && latestEntry.optInt("startLine", 1) == startLine) {
            // A positive since that is later than the latest entry's time gives null.
            if (since > 0L && since > latest) return null;
            String entryPage = latestEntry.optString("page", "");
            int entryLine = latestEntry.optInt("startLine", 1);
            int rowCount = latestEntry.getJSONArray("rows").length();
            // The entry's page, start line and row count go to context.nextPosition, whose page
            // and line form the result; null from it gives null.
            JSONObject next = context.nextPosition(entryPage, entryLine, rowCount);
            if (next == null) return null;
            result = new JSONObject().put("page", next.optString("page", "")).put("line", next.optInt("line", 1));
        }
        return result;
    }

    /* Feedback text for a heard sanctification; empty when it sounds right. */
    public static String sanctifyFeedback(String heard) {
        String text = HebrewCommandClassifier.normalize(heard);
        // An empty normalized text gets the first message.
        if (text.isEmpty()) {
            return "\u05dc\u05d0 \u05e0\u05e9\u05de\u05e2\u05d5 \u05de\u05d9\u05dc\u05d9\u05dd. \u05e0\u05e1\u05d4 \u05e9\u05d5\u05d1, \u05e7\u05e8\u05d5\u05d1 \u05d9\u05d5\u05ea\u05e8 \u05dc\u05de\u05d9\u05e7\u05e8\u05d5\u05e4\u05d5\u05df.";
        }
        // The whole text without spaces must have at least four masks and pass hasTrailingMark;
        // anything else gets the last message.
        if (letterMasks(text.replace(" ", "")).length >= 4 && hasTrailingMark(letterMasks(text.replace(" ", "")))) {
            // The checks run in order: a negation word, then a command other than sanctify from
            // classifyDetailed, then closeness to a suggestion phrase. The first hit picks the
            // message.
            for (String word : text.split(" ")) {
                if (isNegationWord(word)) {
                    return "\u05e0\u05e9\u05de\u05e2\u05d4 \u05de\u05d9\u05dc\u05d4 \u05db\u05de\u05d5 \u00ab\u05dc\u05d0\u00bb (\u00ab"
                            + text
                            + "\u00bb). \u05d0\u05de\u05d5\u05e8 \u05e8\u05e7: \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd.";
                }
            }
            String command = HebrewCommandClassifier.classifyDetailed(text);
            if (!command.isEmpty() && !command.equals("sanctify")) {
                return "\u05e0\u05e9\u05de\u05e2\u05d4 \u05e4\u05e7\u05d5\u05d3\u05d4 \u05d0\u05d7\u05e8\u05ea (\u00ab"
                        + text
                        + "\u00bb). \u05d0\u05de\u05d5\u05e8: \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd.";
            }
            // The heard text is passed as the only candidate, so similarityScore slides windows
            // over the suggestion phrase's words and compares them with it. A phrase that holds a
            // negation word therefore scores 0.
            String[] heardPhrases = {text};
            for (String phrase : suggestionPhrases) {
                if (similarityScore(phrase, heardPhrases) >= 0.8) {
                    return "\u05d4\u05d4\u05e7\u05dc\u05d8\u05d4 (\u00ab" + text
                            + "\u00bb) \u05e7\u05e8\u05d5\u05d1\u05d4 \u05de\u05d3\u05d9 \u05dc\u00ab" + phrase
                            + "\u00bb. \u05e0\u05e1\u05d4 \u05e9\u05d5\u05d1, \u05d1\u05e8\u05d5\u05e8 \u05d9\u05d5\u05ea\u05e8.";
                }
            }
            // No check fired, so the text counts as sounding right.
            return "";
        }
        return "\u05e0\u05e9\u05de\u05e2 \u05e7\u05e6\u05e8 \u05de\u05d3\u05d9 (\u00ab" + text
                + "\u00bb). \u05d0\u05de\u05d5\u05e8 \u05d0\u05ea \u05db\u05dc \u05d4\u05de\u05e9\u05e4\u05d8: \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd.";
    }

    /* Builds finished "entered" programs for a manually entered line range,
       one program per page, sharing the writing time evenly across lines. */
    public static JSONArray buildEnteredPrograms(PageIndex catalog, String fromPage, int fromLine, String toPage,
            int toLine, long writingMs, long endedAt, String projectJson, String label, String id) throws AppException {
        // Every input is checked before anything is built, and each failure is an AppException
        // carrying a message for display.
        try {
            ArrayList<String> rangePages = new ArrayList<>();
            String startPage = fromPage == null ? "" : fromPage;
            String endPage = toPage == null ? "" : toPage;
            ArrayList<int[]> ranges = new ArrayList<>();
            // Each non-empty page must be known to the catalog, and either both pages are given or
            // neither is.
            boolean startKnown = catalog != null && catalog.findPage(startPage) != null;
            if (!startPage.isEmpty() && !startKnown) {
                throw new AppException("\u05e2\u05de\u05d5\u05d3 \u05d4\u05d4\u05ea\u05d7\u05dc\u05d4 \u05d0\u05d9\u05e0\u05d5 \u05de\u05d5\u05db\u05e8 \u05d1\u05d0\u05e4\u05dc\u05d9\u05e7\u05e6\u05d9\u05d4.");
            }
            if (!endPage.isEmpty() && (catalog == null || catalog.findPage(endPage) == null)) {
                throw new AppException("\u05e2\u05de\u05d5\u05d3 \u05d4\u05e1\u05d9\u05d5\u05dd \u05d0\u05d9\u05e0\u05d5 \u05de\u05d5\u05db\u05e8 \u05d1\u05d0\u05e4\u05dc\u05d9\u05e7\u05e6\u05d9\u05d4.");
            }
            if (startPage.isEmpty() != endPage.isEmpty()) {
                throw new AppException("\u05d9\u05e9 \u05dc\u05d1\u05d7\u05d5\u05e8 \u05d2\u05dd \u05e2\u05de\u05d5\u05d3 \u05d4\u05ea\u05d7\u05dc\u05d4 \u05d5\u05d2\u05dd \u05e2\u05de\u05d5\u05d3 \u05e1\u05d9\u05d5\u05dd.");
            }
            // Line numbers start at 1 whether or not pages are given.
            if (fromLine < 1 || toLine < 1) {
                throw new AppException("\u05de\u05e1\u05e4\u05e8 \u05e9\u05d5\u05e8\u05d4 \u05de\u05ea\u05d7\u05d9\u05dc \u05d1\u05be1.");
            }
            String endBeforeStart = "\u05e9\u05d5\u05e8\u05ea \u05d4\u05e1\u05d9\u05d5\u05dd \u05dc\u05e4\u05e0\u05d9 \u05e9\u05d5\u05e8\u05ea \u05d4\u05d4\u05ea\u05d7\u05dc\u05d4.";
            // The labelled block collects one [from, to] range per page, and break collect leaves
            // it once the end page is reached.
            collect: {
                if (!startPage.isEmpty()) {
                    PageEntry first = catalog.findPage(startPage);
                    int startLines = first == null ? 0 : first.lineCount;
                    PageEntry last = catalog.findPage(endPage);
                    int endLines = last == null ? 0 : last.lineCount;
                    // Both line numbers are checked against their page sizes before the walk
                    // starts.
                    if (fromLine > startLines) {
                        throw new AppException("\u05d1" + catalog.findPage(startPage).title + " \u05d9\u05e9 \u05e8\u05e7 " + startLines
                                + " \u05e9\u05d5\u05e8\u05d5\u05ea.");
                    }
                    if (toLine > endLines) {
                        throw new AppException("\u05d1" + catalog.findPage(endPage).title + " \u05d9\u05e9 \u05e8\u05e7 " + endLines
                                + " \u05e9\u05d5\u05e8\u05d5\u05ea.");
                    }
                    String page = startPage;
                    int total = 0;
                    // The walk follows nextSibling from the start page to the end page. It gives up
                    // after 2000 pages or 3000 lines in total, and an empty next page means the
                    // end page does not follow the start.
                    for (int step = 0; step < 2000; step++) {
                        boolean isLast = page.equals(endPage);
                        int lastLine;
                        if (isLast) {
                            lastLine = toLine;
                        } else {
                            PageEntry info = catalog.findPage(page);
                            lastLine = info == null ? 0 : info.lineCount;
                        }
                        // On the end page, a toLine below the current fromLine throws; the message
                        // depends on whether the start and end pages differ.
                        if (isLast && lastLine < fromLine) {
                            throw new AppException(!startPage.equals(endPage)
                                    ? "\u05e2\u05de\u05d5\u05d3 \u05d4\u05e1\u05d9\u05d5\u05dd \u05d0\u05d9\u05e0\u05d5 \u05d0\u05d7\u05e8\u05d9 \u05e2\u05de\u05d5\u05d3 \u05d4\u05d4\u05ea\u05d7\u05dc\u05d4."
                                    : endBeforeStart);
                        }
                        ranges.add(new int[]{fromLine, lastLine});
                        rangePages.add(page);
                        total += lastLine - fromLine + 1;
                        // The running line total over all pages may not exceed 3000.
                        if (total > 3000) {
                            throw new AppException("\u05d4\u05d8\u05d5\u05d5\u05d7 \u05d0\u05e8\u05d5\u05da \u05de\u05d3\u05d9 \u05dc\u05d3\u05d9\u05d5\u05d5\u05d7 \u05d0\u05d7\u05d3 \u2014 \u05d0\u05e4\u05e9\u05e8 \u05dc\u05d7\u05dc\u05e7 \u05d0\u05d5\u05ea\u05d5 \u05dc\u05db\u05de\u05d4 \u05d3\u05d9\u05d5\u05d5\u05d7\u05d9\u05dd.");
                        }
                        if (isLast) {
                            break collect;
                        }
                        page = catalog.nextSibling(page);
                        if (page.isEmpty()) {
                            throw new AppException("\u05e2\u05de\u05d5\u05d3 \u05d4\u05e1\u05d9\u05d5\u05dd \u05d0\u05d9\u05e0\u05d5 \u05d0\u05d7\u05e8\u05d9 \u05e2\u05de\u05d5\u05d3 \u05d4\u05d4\u05ea\u05d7\u05dc\u05d4 \u05d1\u05d0\u05d5\u05ea\u05d5 \u05de\u05e1\u05de\u05da.");
                        }
                        fromLine = 1;
                    }
                    // Reached only when 2000 pages pass without reaching the end page.
                    throw new AppException("\u05d4\u05d8\u05d5\u05d5\u05d7 \u05d0\u05e8\u05d5\u05da \u05de\u05d3\u05d9 \u05dc\u05d3\u05d9\u05d5\u05d5\u05d7 \u05d0\u05d7\u05d3.");
                }
                if (toLine < fromLine) {
                    throw new AppException(endBeforeStart);
                }
                if (toLine - fromLine + 1 > 3000) {
                    throw new AppException("\u05d4\u05d8\u05d5\u05d5\u05d7 \u05d0\u05e8\u05d5\u05da \u05de\u05d3\u05d9 \u05dc\u05d3\u05d9\u05d5\u05d5\u05d7 \u05d0\u05d7\u05d3.");
                }
                if (toLine > 1000) {
                    throw new AppException("\u05de\u05e1\u05e4\u05e8 \u05e9\u05d5\u05e8\u05d4 \u05e2\u05d3 1000.");
                }
                ranges.add(new int[]{fromLine, toLine});
                rangePages.add("");
            }
            // lineCount totals all ranges; writingMs must lie between 0 and 24 hours in ms, and
            // endedAt must be positive.
            int lineCount = 0;
            for (int[] range : ranges) {
                lineCount += range[1] - range[0] + 1;
            }
            if (writingMs < 0L || writingMs > 86400000L) {
                throw new AppException("\u05d6\u05de\u05df \u05d4\u05db\u05ea\u05d9\u05d1\u05d4 \u05e6\u05e8\u05d9\u05da \u05dc\u05d4\u05d9\u05d5\u05ea \u05d1\u05d9\u05df 0 \u05dc\u05be24 \u05e9\u05e2\u05d5\u05ea.");
            }
            if (endedAt <= 0L) {
                throw new AppException("\u05d7\u05e1\u05e8 \u05ea\u05d0\u05e8\u05d9\u05da \u05d4\u05db\u05ea\u05d9\u05d1\u05d4.");
            }
            // The label is trimmed and cut to 80 chars.
            String cleanLabel = label == null ? "" : label.trim();
            if (cleanLabel.length() > 80) {
                cleanLabel = cleanLabel.substring(0, 80);
            }
            // Time is split evenly and the remainder goes one ms each to the first lines, so 10 ms
            // over 3 lines gives [4, 3, 3] and the durations add up to writingMs exactly.
            long share = lineCount == 0 ? 0L : writingMs / lineCount;
            long remainder = lineCount == 0 ? 0L : writingMs % lineCount;
            long[] durations = new long[lineCount];
            for (int i = 0; i < lineCount; i++) {
                durations[i] = (i < remainder ? 1 : 0) + share;
            }
            // The clock starts writingMs before endedAt and each row starts where the previous one
            // ended, so the last row ends exactly at endedAt and the programs follow one another
            // without gaps.
            long clock = endedAt - writingMs;
            JSONArray out = new JSONArray();
            int next = 0;
            for (int r = 0; r < ranges.size(); r++) {
                int[] range = ranges.get(r);
                String page = rangePages.get(r);
                PacedMeter m = new PacedMeter();
                // A single range keeps the given id; several ranges get id-1, id-2 and so on.
                m.id = ranges.size() == 1 ? id : id + "-" + (r + 1);
                m.mode = "entered";
                m.label = cleanLabel;
                m.page = page;
                m.projectJson = projectJson == null ? "" : projectJson;
                m.startLine = range[0];
                m.target = range[1] - range[0] + 1;
                // Entered programs have pauseCount -1, are finished with reason entered, and do
                // not auto-finish.
                m.pauseCount = -1;
                m.finished = true;
                m.finishReason = "entered";
                m.autoFinish = false;
                m.startedAt = clock;
                // durations is shared across all programs through next, so each line takes the
                // next slice in order.
                for (int line = range[0]; line <= range[1]; line++) {
                    long duration = durations[next];
                    m.rows.add(duration);
                    m.rowStartedAt.add(clock);
                    clock += duration;
                    m.rowEndedAt.add(clock);
                    LineEntry info = null;
                    if (catalog != null) {
                        PageEntry pageInfo = catalog.findPage(page);
                        if (pageInfo != null) {
                            // The catalog's row for this line sets rowPartial: a row whose full
                            // flag is false marks the line partial, and no catalog or no matching
                            // page leaves it not partial.
                            info = (LineEntry) pageInfo.rows.get(line);
                        }
                    }
                    m.rowPartial.add(info != null && !info.full);
                    // Entered rows are marked as not by the writer and carry no mistake.
                    m.rowByWriter.add(Boolean.FALSE);
                    m.rowMistake.add(Boolean.FALSE);
                    m.rowMistakeNote.add("");
                    m.baseCount += duration;
                    next++;
                }
                // baseCount is the sum of this program's rows, and lineStart equals it, so there
                // is no unfinished current line.
                m.lineStart = m.baseCount;
                m.endedAt = clock;
                m.currentRowStartedAt = 0L;
                out.put(programToJson(m, 0L));
            }
            return out;
        } catch (Throwable thrown) {
            // Every failure here, including the checked AppException and JSONException, is
            // rethrown through sneakyThrow. Callers therefore see the original exception type;
            // AppException is declared so that they can catch it.
            throw sneakyThrow(thrown);
        }
    }

    public static int readLittleEndianShort(byte[] bytes, int offset) {
        // Combines two bytes, low byte first, into an unsigned value from 0 to 65535; callers cast
        // to short when the field is signed.
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    /* BTHome v2 service data: walks the object list and keeps battery,
       temperature and humidity. */
    private static Pair parseBthome(byte[] d) {
        // The first byte is the BTHome device information byte: a set low bit, or a version field
        // in bits 5 to 7 other than 2, rejects the data.
        if (d.length < 2 || (d[0] & 1) != 0 || ((d[0] & 0xff) >> 5 & 7) != 2) return null;
        int i = 1; double t = Double.NaN, h = Double.NaN; int b = -1;
        while (i < d.length) {
            // Each object is an id byte followed by a payload whose length this table gives; an
            // unknown id, or a payload running past the end, stops the walk and keeps what was
            // read.
            int id = d[i++] & 0xff, n = switch (id) {
                case 0, 1, 15, 16, 17, 21, 22, 26, 32, 41, 45, 46 -> 1;
                case 2, 3, 8, 12, 18, 19, 20, 61, 63, 69, 70, 71 -> 2;
                case 4, 5, 10, 11 -> 3; case 62, 80 -> 4; default -> -1;
            }; if (n < 0 || i + n > d.length) break;
            // Only five ids are decoded: 1 is battery, 2 and 69 are signed temperature in
            // hundredths and tenths, 3 is humidity in hundredths and 46 is whole-percent humidity.
            // A later object overwrites an earlier one. The bytes 0x02 0xCA 0x09 give 0x09CA =
            // 2506, so 25.06.
            if (id == 1) b = d[i] & 0xff; else if (id == 2) t = (short) readLittleEndianShort(d, i) / 100.0;
            else if (id == 3) h = readLittleEndianShort(d, i) / 100.0;
            else if (id == 46) h = d[i] & 0xff;
            else if (id == 69) t = (short) readLittleEndianShort(d, i) / 10.0;
            i += n;
        }
        // Both temperature and humidity are needed; battery stays -1 when absent.
        var r = Double.isNaN(t) || Double.isNaN(h) ? null : SensorReading.create(t, h, b);
        return r == null ? null : new Pair(r, "BTHome");
    }

    /* SwitchBot service data: model in byte 0, battery in byte 2, temperature in
       bytes 3-4 (sign in the top bit of byte 4), humidity in byte 5. */
    private static Pair parseSwitchBot(byte[] d) {
        // Needs at least six bytes and one of three model values in the low seven bits of byte 0.
        if (d.length < 6) return null;
        int model = d[0] & 0x7f;
        if (model != 84 && model != 105 && model != 119) return null;
        byte whole = d[4];
        // Tenths come from the low nibble of byte 3 and whole degrees from the low seven bits of
        // byte 4, so 0x05 and 0x96 give 22 + 0.5 = 22.5.
        double temp = (d[3] & 0xf) / 10.0 + (whole & 0x7f);
        // The top bit of byte 4 chooses the sign, and the value is negated when that bit is clear.
        // Humidity and battery keep the low seven bits of bytes 5 and 2.
        var r = SensorReading.create((whole & 0x80) == 0 ? -temp : temp, d[5] & 0x7f, d[2] & 0x7f);
        return r == null ? null : new Pair(r, "SwitchBot");
    }

    /* Govee 6-byte manufacturer data: temperature and humidity packed into 24
       bits with a sign bit, battery in byte 4. */
    private static Pair parseGovee4(byte[] d) {
        if (d.length != 6) return null;
        // Bytes 1 to 3 form a 24-bit big-endian value whose top bit is the sign.
        int packed = ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff);
        boolean negative = (packed & 0x800000) != 0;
        int raw = packed & 0x7fffff;
        // Integer division splits the rest, so 253456 gives 253 / 10.0 = 25.3 degrees and 456 /
        // 10.0 = 45.6 percent.
        double t = raw / 1000 / 10.0, rh = raw % 1000 / 10.0;
        if (negative) t = -t;
        int b = d[4] & 0xff;
        // A battery byte above 100 becomes -1.
        var r = SensorReading.create(t, rh, b > 100 ? -1 : b);
        return r == null ? null : new Pair(r, "Govee");
    }

    /* Xiaomi thermometers with custom firmware: 15-byte pvvx or 13-byte ATC layout. */
    private static Pair parseXiaomi(byte[] d) {
        // The 15-byte form reads signed temperature and unsigned humidity, both little-endian
        // hundredths, at offsets 6 and 8, and battery at byte 12. If no reading results, the
        // length check below returns null.
        if (d.length == 15) {
            int bat = d[12] & 0xff;
            var r = SensorReading.create(
                (short) readLittleEndianShort(d, 6) / 100.0, readLittleEndianShort(d, 8) / 100.0,
                bat > 100 ? -1 : bat);
            if (r != null) return new Pair(r, "Xiaomi (pvvx)"); }
        if (d.length != 13) return null;
        // The 13-byte form holds a big-endian signed temperature in tenths at bytes 6 and 7,
        // humidity as a whole byte at 8 and battery at 9; in both forms a battery above 100
        // becomes -1.
        int bat = d[9] & 0xff,
            r16 = (short) (((d[6] & 0xff) << 8) | (d[7] & 0xff));
        var r = SensorReading.create(r16 / 10.0, d[8] & 0xff,
            bat > 100 ? -1 : bat);
        return r == null ? null : new Pair(r, "Xiaomi (ATC)");
    }

    /* Tries each supported advertisement format in turn. */
    public static Pair parseBeaconReading(HashMap serviceData, HashMap manufacturerData) {
        // The int keys are boxed to Integer, so the maps need Integer keys for these lookups to
        // hit. Formats are tried in a fixed order, and the first that yields a reading wins.
        byte[] bthome = (byte[]) serviceData.get(0xFCD2);
        if (bthome != null) {
            var r = parseBthome(bthome);
            if (r != null) return r;
        }
        byte[] xiaomi = (byte[]) serviceData.get(0x181A);
        if (xiaomi != null) {
            var r = parseXiaomi(xiaomi);
            if (r != null) return r;
        }
        byte[] sb = (byte[]) serviceData.get(0xFD3D);
        // SwitchBot data is looked up under a second key when the first key is absent.
        if (sb == null) sb = (byte[]) serviceData.get(0x0D00);
        if (sb != null) {
            var r = parseSwitchBot(sb);
            if (r != null) return r;
        }
        // Govee data is the only format read from manufacturer data.
        byte[] govee = (byte[]) manufacturerData.get(0xEC88);
        if (govee != null) {
            var r = parseGovee4(govee);
            if (r != null) return r;
        }
        return null;
    }

    public static String exportBackup(JSONArray history, JSONArray projects, long now) throws JSONException {
        // Projects are validated before export, so an invalid project makes the export throw, and
        // the backup is refused above 8 MiB of UTF-8.
        String backup = new JSONObject().put("format", "fendano-journal")
            .put("version", 11).put("exportedAt", now).put("history", history)
            .put("projects", validateProjects(projects)).toString();
        if (backup.getBytes(StandardCharsets.UTF_8).length > 8 * 1_048_576)
            throw new JSONException("backup too large");
        return backup;
    }
    public static String normalizeCode(String code) {
        if (code == null) return "";
        // The alphabet leaves out I, L, O and U.
        final String alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
        StringBuilder out = new StringBuilder();
        // Characters are uppercased, and everything outside the alphabet, dashes and spaces
        // included, is dropped. The result is returned only when exactly ten characters remain,
        // else "".
        for (int i = 0; i < code.length(); i++) {
            char c = Character.toUpperCase(code.charAt(i));
            if (alphabet.indexOf(c) >= 0) out.append(c);
        }
        return out.length() == 10 ? out.toString() : "";
    }
    public static String deriveCode(String installationId, String userId) {
        // Null ids become empty strings and the two ids are joined after a fixed prefix with
        // colons, so the same pair always gives the same code.
        String material = "fendano-dev-v1:" + (installationId == null ? "" : installationId)
            + ":" + (userId == null ? "" : userId);
        byte[] hash;
        // Every Java platform must provide SHA-256, so the catch only turns the checked exception
        // into an unchecked one.
        try { hash = MessageDigest.getInstance("SHA-256")
                .digest(material.getBytes(StandardCharsets.UTF_8)); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException("SHA-256", e); }
        /* Ten base-32 characters (Crockford alphabet) from the first 50 bits of the digest. */
        String alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
        StringBuilder out = new StringBuilder(10);
        int buffer = 0, bits = 0;
        for (int i = 0; i < hash.length && out.length() < 10; i++) {
            // buffer holds the unread bits and bits holds their count; each byte adds 8 bits, and
            // every full 5 bits give one character from the top. Byte 0 gives one character and
            // leaves 3 bits, then byte 1 brings that to 11 bits and gives two more characters,
            // leaving 1.
            buffer = (buffer << 8) | (hash[i] & 0xff); bits += 8;
            while (bits >= 5 && out.length() < 10) {
                bits -= 5; out.append(alphabet.charAt((buffer >>> bits) & 31));
            }
            // Consumed bits are masked off, so the int never holds more than 12 bits.
            buffer &= (1 << bits) - 1;
        }
        return out.toString();
    }

    public static JSONArray parseBackup(String raw) throws JSONException {
        // Inputs over 8 MiB of UTF-8 are refused before parsing.
        if (raw.getBytes(StandardCharsets.UTF_8).length > 8 * 1_048_576)
            throw new JSONException("too large");
        JSONTokener t = new JSONTokener(raw); Object v = t.nextValue();
        // The text must be one JSON object with only whitespace after it; nextClean returns 0 at
        // the end of input.
        if (!(v instanceof JSONObject) || t.nextClean() != 0)
            throw new JSONException("invalid document");
        JSONObject o = (JSONObject) v; if (!"fendano-journal".equals(o.optString("format")))
            throw new JSONException("unsupported backup");
        // format must match and version must be a whole number from 1 to 11; projects, if listed,
        // must validate even though they are not returned.
        requireLong(o, "version", 1, 11);
        if (o.has("projects")) validateProjects(o.getJSONArray("projects"));
        JSONArray arr = o.getJSONArray("history"), out = new JSONArray();
        HashSet<String> ids = new HashSet<>();
        // At most 10000 programs are accepted. Each is rebuilt field by field into a fresh
        // PacedMeter with type and range checks rather than copied.
        if (arr.length() > 10_000) throw new JSONException("too many programs");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.getJSONObject(i);
            PacedMeter m = new PacedMeter();
            // id must be a non-empty string of at most 160 chars; label and mode are required
            // strings.
            m.id = requireText(160, "id", p); if (m.id.isEmpty()) throw new JSONException("missing id");
            m.label = requireText(80, "label", p); m.mode = requireText(8, "mode", p);
            if (p.has("project") && !p.isNull("project"))
                m.projectJson = normalizeProject(p.getJSONObject("project")).toString();
            // pauseCount is optional, -1 when absent, and at least -1.
            m.pauseCount = p.has("pauseCount") ? (int) requireLong(p, "pauseCount", -1, Integer.MAX_VALUE) : -1;
            if (!(m.mode.equals("free") || m.mode.equals("paced") || m.mode.equals("entered")))
                throw new JSONException("mode");
            // finished must be the boolean true, so unfinished programs are refused.
            if (!Boolean.TRUE.equals(p.get("finished"))) throw new JSONException("unfinished program");
            // target must lie in 1..500, startLine in 1..1000, and duration from 10000 to 3600000
            // ms; elapsed is bounded below by 0.
            m.target = (int) requireLong(p, "target", 1, 500);
            m.startLine = (int) requireLong(p, "startLine", 1, 1_000);
            m.page = p.has("page") ? requireText(80, "page", p) : "";
            m.paceInterval = requireLong(p, "duration", 10_000, 3_600_000);
            m.startedAt = requireLong(p, "startedAt", 0, 30_000_000_000_000L); m.endedAt = requireLong(p, "endedAt", 0, 30_000_000_000_000L);
            m.baseCount = requireLong(p, "elapsed", 0, 315_576_000_000L);
            m.finished = true; if (p.has("autoFinish") && !(p.get("autoFinish") instanceof Boolean))
                throw new JSONException("autoFinish");
            m.autoFinish = p.optBoolean("autoFinish", true);
            m.finishReason = p.optString("finishReason", "");
            // finishReason may be empty or one of five values.
            if (!m.finishReason.matches("|manual|target|voice|voice_confirmed|entered")) throw new JSONException("finish reason");
            JSONArray rows = p.getJSONArray("rows"),
                rowTimes = p.has("rowEndedAt") ? p.getJSONArray("rowEndedAt") : null,
                rowStarts = p.has("rowStartedAt") ? p.getJSONArray("rowStartedAt") : null,
                rowPartial = p.has("rowPartial") ? p.getJSONArray("rowPartial") : null,
                rowMistake = p.has("rowMistake") ? p.getJSONArray("rowMistake") : null,
                rowMistakeNote = p.has("rowMistakeNote") ? p.getJSONArray("rowMistakeNote") : null,
                rowByWriter = p.has("rowByWriter") ? p.getJSONArray("rowByWriter") : null;
            // Every optional per-row array must match rows in length, and rows may hold at most
            // 50000 entries.
            if (rows.length() > 50_000
                || (rowTimes != null && rowTimes.length() != rows.length())
                || (rowStarts != null && rowStarts.length() != rows.length())
                || (rowPartial != null && rowPartial.length() != rows.length())
                || (rowMistake != null && rowMistake.length() != rows.length())
                || (rowMistakeNote != null && rowMistakeNote.length() != rows.length())
                || (rowByWriter != null && rowByWriter.length() != rows.length())) throw new JSONException("rows");
            m.currentRowStartedAt = p.has("currentRowStartedAt")
                ? requireLong(p, "currentRowStartedAt", 0, 30_000_000_000_000L) : 0;
            if (p.has("currentMistake") && !(p.get("currentMistake") instanceof Boolean))
                throw new JSONException("currentMistake");
            m.currentMistake = p.optBoolean("currentMistake");
            m.currentMistakeNote = p.has("currentMistakeNote")
                ? normalizeNote(requireText(200, "currentMistakeNote", p)) : "";
            for (int j = 0; j < rows.length(); j++) {
                long duration = requireArrayLong(rows, j, 315_576_000_000L);
                // The row total may not exceed elapsed. Comparing lineStart with elapsed minus the
                // duration tests this before adding: with elapsed 500 and rows [300, 300], the
                // second row finds 300 > 200 and throws.
                if (m.lineStart > m.baseCount - duration) throw new JSONException("row total exceeds elapsed");
                // lineStart ends as the row total, and the part of elapsed beyond it is the
                // current line's time.
                m.rows.add(duration); m.lineStart += duration;
                m.rowEndedAt.add(rowTimes == null ? 0 : requireArrayLong(rowTimes, j, 30_000_000_000_000L));
                m.rowStartedAt.add(rowStarts == null ? 0 : requireArrayLong(rowStarts, j, 30_000_000_000_000L));
                // Each flag must be a real boolean and each note a string of at most 200 chars;
                // writer flags default to isFreeMode().
                if (rowPartial != null && !(rowPartial.get(j) instanceof Boolean)) throw new JSONException("rowPartial");
                m.rowPartial.add(rowPartial != null && rowPartial.getBoolean(j));
                if (rowMistake != null && !(rowMistake.get(j) instanceof Boolean)) throw new JSONException("rowMistake");
                m.rowMistake.add(rowMistake != null && rowMistake.getBoolean(j));
                if (rowMistakeNote != null && (!(rowMistakeNote.get(j) instanceof String)
                        || rowMistakeNote.getString(j).length() > 200))
                    throw new JSONException("rowMistakeNote");
                m.rowMistakeNote.add(rowMistakeNote == null ? "" : normalizeNote(rowMistakeNote.getString(j)));
                if (rowByWriter != null && !(rowByWriter.get(j) instanceof Boolean))
                    throw new JSONException("rowByWriter");
                m.rowByWriter.add(rowByWriter == null ? m.isFreeMode() : rowByWriter.getBoolean(j));
            }
            /* Restore sanctity coverage line by line. */
            String[] sanctityFields = {"sanctifyDeclared", "sanctifyMissed", "sanctifyPartial", "sanctifyExtra"};
            for (String field : sanctityFields) {
                if (!p.has(field) || p.isNull(field)) continue;
                JSONArray values = p.getJSONArray(field);
                if (values.length() > 50_000) throw new JSONException(field);
                for (int j = 0; j < values.length(); j++) {
                    // Sanctity values must be whole numbers from 1 to 1000000. They are applied
                    // through the PacedMeter methods in this field order, and for declared and
                    // missed, forget runs under the meter's lock before the value is added.
                    int value = (int) requireLong(new JSONObject().put("n", values.get(j)), "n", 1, 1_000_000);
                    if (field.equals("sanctifyExtra")) m.markExtra(value);
                    else if (field.equals("sanctifyPartial")) m.classify(value, 1, 2);
                    else {
                        boolean declaredField = field.equals("sanctifyDeclared");
                        synchronized(m) { if (value >= 1) { m.forget(value);
                        (declaredField ? m.sanctifyDeclared : m.sanctifyMissed).add(value); } } }
                }
            }
            if (p.has("rowEdits")) {
                JSONArray edits = p.getJSONArray("rowEdits");
                // At most 50000 edits are accepted. Each needs kind writing or proofreading, a
                // rowIndex inside rows, an addedMs no larger than elapsed and an endedAt, while
                // startedAt defaults to 0; other keys are dropped.
                if (edits.length() > 50_000) throw new JSONException("too many edits");
                JSONArray clean = new JSONArray();
                for (int e = 0; e < edits.length(); e++) {
                    JSONObject edit = edits.getJSONObject(e);
                    String kind = requireText(20, "kind", edit);
                    if (!kind.equals("writing") && !kind.equals("proofreading"))
                        throw new JSONException("edit kind");
                    clean.put(new JSONObject()
                        .put("rowIndex", requireLong(edit, "rowIndex", 0, rows.length() - 1))
                        .put("kind", kind).put("addedMs", requireLong(edit, "addedMs", 0, m.baseCount))
                        .put("startedAt", edit.has("startedAt") ? requireLong(edit, "startedAt", 0, 30_000_000_000_000L) : 0)
                        .put("endedAt", requireLong(edit, "endedAt", 0, 30_000_000_000_000L)));
                }
                m.rowEdits = clean.toString();
            }
            // The rebuilt meter goes through programToJson, so the entry has the same shape as
            // live programs; context is normalized against elapsed and added afterwards.
            JSONObject normalized = programToJson(m, 0);
            if (p.has("context") && !p.isNull("context")) {
                normalized.put("context", SensorLog.normalizeSamples(p.getJSONObject("context"), m.baseCount));
            }
            // ids must be unique within the file.
            if (!ids.add(normalized.getString("id"))) throw new JSONException("duplicate id in file");
            out.put(normalized);
        }
        return out;
    }

    /**
     * The cast to T is unchecked and erased at run time, so the original throwable is rethrown
     * unchanged. T is inferred as RuntimeException at the call site, so no throws clause is needed
     * there, and the RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
