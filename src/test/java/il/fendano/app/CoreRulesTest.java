/*
 * Exercises the core classes directly, without the service: licence key checks and expiry
 * instants, and the page index that maps a running line number onto pages. It also covers Hebrew
 * command classification with custom phrase validation, the PacedMeter timing rules, and the
 * JournalCodec round trip, backup validation and hand-entered programs. The shared INDEX fixture
 * feeds both the page index test and the entered-lines test, so changing it moves the expected
 * pages and row counts in both.
 */
package il.fendano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on, through the classes as the service uses them. */
public class CoreRulesTest {
    private static final String INDEX = "{\"amudim\":["
            + "{\"id\":\"daf-9\",\"lines\":3,\"rows\":[{\"n\":2,\"text\":\"ויאמר אלהים\",\"names\":[\"אלהים\",\" \"],\"safek\":[0,5],"
            + "\"notes\":[{\"word\":\"ויאמר\",\"kind\":\"חסר\",\"text\":\"\"},{\"word\":\"אלהים\",\"kind\":\"תג\",\"text\":\"תגין\"}]},{\"n\":0}]},"
            + "{\"id\":\"daf-9\",\"lines\":99},"
            + "{\"id\":\"daf-10\",\"lines\":3,\"rows\":[{\"n\":1,\"text\":\"יהוה אלהים\",\"names\":[\"יהוה\",\"אלהים\"],\"groups\":[2],\"full\":false}]},"
            + "{\"id\":\"daf-11\",\"lines\":3}]}";

    @Test
    public void licenceKeysAreRefusedUnlessSignedAndExpireAfterTheirDay() throws Exception {
        LicenseVerifier verifier = new LicenseVerifier();
        // Normalizing strips every space and upper-cases the prefix, but it keeps the case of the
        // rest, as in AbC.
        assertEquals("FENDANO-AbC.d", LicenseVerifier.normalizeKey(" fendano- AbC .d"));
        // An empty key, a key with no dot-separated signature and a key with a different prefix
        // are each refused.
        assertEquals("invalid", verifier.check(0, "").status);
        assertEquals("invalid", verifier.check(0, "FENDANO-abc").status);
        assertEquals("invalid", verifier.check(0, "OTHER-abc.def").status);
        // The payload is well formed and unexpired, encoded as URL-safe Base64 without padding.
        // Paired with a signature the verifier cannot match, the key is still refused.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"v\":1,\"plan\":\"yearly\",\"exp\":\"2099-12-31\"}".getBytes(StandardCharsets.UTF_8));
        String forged = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[256]);
        assertEquals("a forged signature", "invalid", verifier.check(0, "fendano-" + payload + "." + forged).status);
        TimeZone zone = TimeZone.getTimeZone("Asia/Jerusalem");
        // The expiry instant is the midnight that opens the day after the stated date in the given
        // zone, so the key holds through the whole of its last day.
        long end = LicenseVerifier.expiryMillis("2030-05-31", zone);
        java.util.Calendar midnight = java.util.Calendar.getInstance(zone);
        midnight.setTimeInMillis(end);
        assertEquals(1, midnight.get(java.util.Calendar.DAY_OF_MONTH));
        assertEquals(0, midnight.get(java.util.Calendar.HOUR_OF_DAY));
        // One millisecond before the expiry already counts as one day left, so any part of a day
        // rounds up; equal instants give zero.
        assertEquals(1, LicenseVerifier.daysBetween(end - 1, end));
        assertEquals(0, LicenseVerifier.daysBetween(end, end));
        // Dates are checked against the calendar, not just the pattern, so a 30th of February is
        // refused.
        assertFalse(LicenseVerifier.isValidDate("2023-02-30"));
    }

    @Test
    public void pageIndexReadsRowsAndCarriesLinesOntoTheNextPage() throws Exception {
        PageIndex index = PageIndex.fromJson(INDEX);
        assertEquals("a repeated id is skipped", 3, index.findPage("daf-9").lineCount);
        assertEquals("numbers compare as numbers", "daf-10", index.nextSibling("daf-9"));
        assertEquals("", index.nextSibling("daf-11"));
        Location where = index.locate(5, "daf-9");
        assertEquals("daf-10", where.page);
        assertEquals(2, where.line);
        assertEquals(new JSONObject().put("page", "daf-10").put("line", 1).toString(), index.advance("daf-9", 1, 3).toString());
        assertNull("no page after the last", index.advance("daf-11", 1, 3));

        // lineDetails reads only the page and startLine of the meter, so a bare meter with those
        // two fields set is enough.
        PacedMeter meter = new PacedMeter();
        meter.page = "daf-9";
        meter.startLine = 2;
        JSONObject row = index.lineDetails(meter);
        assertTrue(row.getBoolean("holy"));
        assertEquals("blank names are dropped", 1, row.getJSONArray("names").length());
        assertTrue(row.getBoolean("safek"));
        assertEquals("notes without text are dropped", 1, row.getJSONArray("notes").length());
        meter.startLine = 4;
        row = index.lineDetails(meter);
        assertEquals("daf-10", row.getString("atPage"));
        assertEquals(1, row.getJSONArray("groups").length());
        assertFalse(row.getBoolean("full"));
        meter.startLine = 12;
        assertEquals("beyond", index.lineDetails(meter).getString("missing"));
    }

    @Test
    public void commandPhrasesAreClassifiedAndACustomLinePhraseIsValidated() {
        // The cases cover a word split by a space, inserted words, and a command word followed by
        // a passage. They also cover a negated declaration and Latin letters inside a phrase, both
        // of which classify as nothing.
        String[][] cases = {
                {"סיימתי שורה", "line"}, {"סיימת י שורה", "line"}, {"סיימתי את השורה", "line"}, {"סיימתי כתיבה", "finish"},
                {"סיימתי והיה כי יביאך", "finish"}, {"עצור כתיבה", "pause"}, {"המשך כתיבה", "resume"},
                {"מאשר סיום", "confirm_finish"}, {"בטל סיום", "cancel_finish"}, {"טעות", "mistake"},
                {"טעות בשורה", "mistake"}, {"לא טעיתי", "mistake_clear"}, {"לשם קדושת השם", "sanctify"},
                {"לא לשם קדושת השם", ""}, {"סיימתי abc שורה", ""}, {"בוקר טוב", ""}};
        for (String[] c : cases) assertEquals(c[0], c[1], HebrewCommandClassifier.classifyDetailed(c[0]));
        // validate returns an empty string for an acceptable phrase. Otherwise it returns the
        // message shown to the user: too short, more than four words, already a command, or not
        // Hebrew letters.
        assertEquals("", HebrewCommandClassifier.validate("הלאה בבקשה"));
        assertEquals("קצר מדי — לפחות שלוש אותיות, כדי שרעש קצר לא ייחשב.", HebrewCommandClassifier.validate("א ב"));
        assertEquals("עד ארבע מילים.", HebrewCommandClassifier.validate("אחת שתיים שלוש ארבע חמש"));
        assertEquals("זו כבר פקודה אחרת באפליקציה. בחר מילה אחרת.", HebrewCommandClassifier.validate("עצור כתיבה"));
        assertEquals("רק אותיות עבריות.", HebrewCommandClassifier.validate("next"));
    }

    @Test
    public void meterCountsRowsPausesUndoAndPacedRows() {
        PacedMeter meter = new PacedMeter();
        // Every call takes explicit times in milliseconds, so the test plays out a timeline by
        // hand instead of sleeping.
        meter.id = "p";
        meter.begin(0, 0);
        assertFalse("under a second", meter.tryAdvance(900, 900));
        assertTrue(meter.tryAdvance(4_000, 4_000));
        // The meter is paused at 5000 and resumed at 65000, and that minute does not count. The
        // second row is therefore 1000 before the pause plus 1000 after it.
        meter.pause(5_000);
        meter.begin(65_000, 65_000);
        assertTrue(meter.tryAdvance(66_000, 66_000));
        assertEquals("the pause is not counted", 2_000L, (long) meter.rows.get(1));
        // Undo drops the second row. The time not yet booked into a row is then 1000 before the
        // pause plus 2000 since resuming, which is 3000.
        assertTrue(meter.undo(67_000));
        assertEquals(3_000, meter.unpaidAt(67_000));
        meter.stopManually(70_000, 70_000);
        assertTrue(meter.finished);
        assertEquals(1, meter.pauseCount);

        PacedMeter paced = new PacedMeter();
        paced.id = "q";
        paced.mode = "paced";
        paced.paceInterval = 10_000;
        paced.target = 3;
        paced.begin(0, 0);
        // At 10500 a whole 10000 interval has already passed, so the manual row is refused and
        // left for settlePaced.
        assertFalse("a full interval is the timer's", paced.tryAdvance(10_500, 10_500));
        // Settling at 25000 books the rows due at 10000 and 20000, which is two rows.
        assertEquals(2, paced.settlePaced(25_000, 25_000));
        // The row at 27000 is the third, which meets the target of 3 and finishes the program.
        assertTrue(paced.tryAdvance(27_000, 27_000));
        assertTrue(paced.finished);
        assertEquals("target", paced.finishReason);
        assertEquals(27_000, paced.totalCost());
    }

    @Test
    public void programsRoundTripThroughJsonAndBackupsAreValidated() throws Exception {
        // The program gets a mistake, a partial first row, classifications and an extra mark, so
        // every per-row array has content to compare after the round trip.
        PacedMeter meter = new PacedMeter();
        meter.id = "id-1";
        meter.label = "שם";
        meter.page = "daf-9";
        meter.begin(0, 1_000);
        meter.currentPartial = true;
        meter.markMistake(0, true, "חסר");
        meter.tryAdvance(3_000, 4_000);
        meter.tryAdvance(8_000, 9_000);
        meter.classify(2, 2, 2);
        meter.classify(3, 0, 1);
        meter.markExtra(4);
        meter.stopManually(9_000, 10_000);
        JSONObject json = JournalCodec.programToJson(meter, 9_000);
        assertEquals("id-1", json.getString("id"));
        assertEquals("שם", json.getString("label"));
        // Serializing, parsing and serializing again must give the same text for each listed key.
        // A field the parser drops or the writer renames shows up as a mismatch here.
        JSONObject again = JournalCodec.programToJson(JournalCodec.programFromJson(json), 9_000);
        for (String key : new String[]{"rows", "rowPartial", "rowMistake", "rowMistakeNote", "sanctifyDeclared",
                "sanctifyMissed", "sanctifyExtra", "elapsed", "page", "label"}) {
            assertEquals(key, json.get(key).toString(), again.get(key).toString());
        }
        // currentPartial was set before the first row, so that row is stored as partial.
        assertTrue(json.getJSONArray("rowPartial").getBoolean(0));

        // A backup holding one program parses back to one entry. Each refused variant starts from
        // a fresh copy and changes one thing: a target of 900, an elapsed of 100, or text after
        // the JSON.
        String backup = JournalCodec.exportBackup(new JSONArray().put(json), new JSONArray(), 1);
        assertEquals(1, JournalCodec.parseBackup(backup).length());
        JSONObject bad = new JSONObject(backup);
        bad.getJSONArray("history").getJSONObject(0).put("target", 900);
        refused(bad.toString());
        bad = new JSONObject(backup);
        bad.getJSONArray("history").getJSONObject(0).put("elapsed", 100);
        refused(bad.toString());
        refused(backup + "x");
        // Project lists are validated on their own as well; a kind the codec does not accept is
        // refused with a JSONException.
        try {
            JournalCodec.validateProjects(new JSONArray().put(new JSONObject().put("id", "a").put("name", "n")
                    .put("kind", "scroll").put("unitLabel", "u").put("linesPerUnit", 1).put("priceAgorot", 0)));
            fail("an unknown project kind");
        } catch (JSONException expected) { }
    }

    /**
     * Passes only when parseBackup throws JSONException. A parse that succeeds fails the test, and
     * any other exception escapes and fails it too.
     */
    private static void refused(String backup) {
        try {
            JournalCodec.parseBackup(backup);
            fail("accepted " + backup);
        } catch (JSONException expected) { }
    }

    @Test
    public void enteredLinesAreSplitOverPagesOrRefused() throws Exception {
        PageIndex index = PageIndex.fromJson(INDEX);
        JSONArray programs = JournalCodec.buildEnteredPrograms(index, "daf-9", 2, "daf-10", 3, 10_000, 100_000, null, "ידני", "e");
        assertEquals(2, programs.length());
        assertEquals("e-1", programs.getJSONObject(0).getString("id"));
        assertEquals(2, programs.getJSONObject(0).getJSONArray("rows").length());
        assertEquals(3, programs.getJSONObject(1).getJSONArray("rows").length());
        long total = 0;
        for (int p = 0; p < 2; p++)
            for (int r = 0; r < programs.getJSONObject(p).getJSONArray("rows").length(); r++)
                total += programs.getJSONObject(p).getJSONArray("rows").getLong(r);
        assertEquals(10_000, total);
        assertTrue("the non-full row is partial", programs.getJSONObject(1).getJSONArray("rowPartial").getBoolean(0));
        try {
            JournalCodec.buildEnteredPrograms(index, "daf-10", 1, "daf-9", 2, 1_000, 100_000, null, "", "x");
            fail("an end before the start");
        } catch (AppException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
        try {
            JournalCodec.buildEnteredPrograms(index, "daf-9", 7, "daf-9", 8, 1_000, 100_000, null, "", "x");
            fail("a line past the page");
        } catch (AppException expected) {
            assertTrue(expected.getMessage().contains("3"));
        }
    }
}
