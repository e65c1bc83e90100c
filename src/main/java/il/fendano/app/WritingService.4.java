package il.fendano.app;
import android.app.Service;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public final class WritingService extends Service {

    // ─── singleton (for UI queries) ─────────────────────────────────
    public static volatile WritingService instance;

    // timing core that owns the timing state
    private PacedMeter core = new PacedMeter();
    // manually-triggered break windows
    private final BreakSchedule breaks = new BreakSchedule();
    private final TimeTracker minutes;
    String voiceOutcome;
    String voiceFeedback;

    private RowEdit rowRevision; // the open row edit, or null
    private final LicenseVerifier license;
    private JSONObject licenseStore;

    int revision;
    private void applyVoiceResult(MistakeResult reply) {
        voiceOutcome  = reply.outcome;
        String feedback = voiceFeedback = reply.feedback;
        revision++;
        String kind = reply.kind;
        // With an empty kind, only the outcome, feedback and revision change; nothing is
        // persisted.
        if (kind.isEmpty()) return;

        // While a row edit is open, a line or finish result is staged into the edit instead of being applied live.
        if (rowRevision != null
                && (kind.equals("line") || kind.equals("finish"))) {
            // Converts core.lastTime from the now() clock to wall time by subtracting the time
            // elapsed since then; with now()=5000, lastTime=3000 and a wall clock of 1,000,000,
            // this passes 998,000.
            stageRowEdit(core.lastTime, System.currentTimeMillis() - (now() - core.lastTime));
            persist();
            updatePower();
            return;
        }

        String student = checkRecords();

        if (kind.equals("line")) resetRowMinute(now());
        if (!core.active) {
            minutes.observe(minuteKey(), core.unpaidAt(now()), false, false, false);
            stopMinuteBell();
        }
        if (core.finished) {
            lineCue(false);
            ended(student);
        } else {
            String cue = kind.equals("line") ? lineCue(true) : null;
            if (kind.equals("line")) play("marked", student, cues(cue));
            else if (student != null) play("praise", student);
            // The suffix index counts level plus segment costs minus one; level 2 with 3 costs
            // gives 4.
            note(feedback + (kind.equals("line") ? missSuffix(core.level + core.segmentCosts.size() - 1) : ""));
            if (kind.equals("line")) checkBreak();
            // pause starts a break window when breaks are enabled
            if (kind.equals("pause")) {
                long total = core.totalAt(now());
                if (breaks.enabled) breaks.start(total);
            }
            if (kind.equals("resume")) promote(true);
        }
        persist();
        updatePower();
    }

    /** Builds the license entitlement report: plan, status, message, trial end, device code and promo override. */
    private JSONObject entitlement(long wall) {
        final TimeZone tz = TimeZone.getDefault();
        LicenseVerifier lic = license;
        JSONObject store = licenseStore;

        String status = "active";
        String message = "";
        JSONObject r = new JSONObject();
        try {
        long first = store.optLong("firstSeen", 0);
        // A missing or non-positive firstSeen counts as unset, so the current wall time becomes
        // the trial start.
        if (first <= 0) { store.put("firstSeen", wall); first = wall; }
        long maxWall = store.optLong("maxWall", 0);
        if (wall > maxWall) { store.put("maxWall", wall); maxWall = wall; }
        String lic1 = store.optString("code", "");
        LicenseCheck v = lic1.isEmpty() ? null : lic.evaluate(lic1, wall, tz);
        // Invalid and wrong-device results give empty plan fields, but any other status still
        // reports plan, expiry and sub.
        boolean good = v != null && !v.status.equals("invalid") && !v.status.equals("wrongdevice");
        r.put("plan", good ? v.plan : "");
        r.put("exp", good ? v.expiry : "");
        r.put("sub", good ? v.sub : "");
        r.put("daysLeft", 0);

        // Trial window: 14 days from the first-seen day; trialEndsAt is its last day.
        String trialEnds;
        long trialEndMillis;
        Calendar tc = Calendar.getInstance(tz, Locale.US);
        tc.setTimeInMillis(first);
        int year = tc.get(Calendar.YEAR);
        int month = tc.get(Calendar.MONTH);
        int day = tc.get(Calendar.DATE);
        // Clearing and resetting the date truncates firstSeen to local midnight. Calendar.DATE
        // steps keep midnight across DST, where adding 14×86,400,000 ms would not.
        tc.clear();
        tc.set(year, month, day);
        long y = tc.getTimeInMillis();
        tc = Calendar.getInstance(tz, Locale.US);
        tc.setTimeInMillis(y);
        tc.add(Calendar.DATE, 14);
        // If first is seen at 15:40 on day D, trialEndMillis is midnight of D+14, and trialEndsAt
        // shows D+13 as yyyy-MM-dd.
        trialEndMillis = tc.getTimeInMillis();
        tc = Calendar.getInstance(tz, Locale.US);
        tc.setTimeInMillis(trialEndMillis);
        tc.add(Calendar.DATE, -1);
        long last = tc.getTimeInMillis();
        tc = Calendar.getInstance(tz, Locale.US);
        tc.setTimeInMillis(last);
        trialEnds = String.format(Locale.US, "%04d-%02d-%02d", tc.get(Calendar.YEAR), tc.get(Calendar.MONTH) + 1, tc.get(Calendar.DATE));
        r.put("trialEndsAt", trialEnds);

        // Clock rollback: a jump of more than a day behind the latest seen time blocks the app.
        if (wall < maxWall - 86400000L) {
            status = "clock";
            message = "שעון המכשיר הוזז אחורה. יש לתקן את התאריך והשעה כדי להמשיך.";
        } else if (good && v.status.equals("active")) {
            String plan = v.plan;
            if (plan.equals("lifetime")) { status = "active"; message = "רישיון לכל החיים פעיל."; }
            else {
                String exp = v.expiry;
                if (plan.equals("trial")) {
                    int days = LicenseVerifier.daysBetween(wall, LicenseVerifier.expiryMillis(exp, tz));
                    r.put("daysLeft", days);
                    status = "active";
                    message = "ריש" + "י" + "ון הניסיון פעיל עד "
                            + LicenseVerifier.formatDate(exp) + (days <= 7 ? " (נותרו " + LicenseVerifier.daysLabel(days) + ")" : "") + ".";
                } else {
                    int days = LicenseVerifier.daysBetween(wall, LicenseVerifier.expiryMillis(exp, tz));
                    r.put("daysLeft", days);
                    status = "active";
                    message = "המנוי " + (plan.equals("yearly") ? "השנתי" : plan.equals("monthly") ? "החודשי" : "")
                            + " פעיל עד " + LicenseVerifier.formatDate(exp)
                            + (days <= 7 ? " (נותרו " + LicenseVerifier.daysLabel(days) + ")" : "") + ".";
                }
            }
        } else if (v != null && v.status.equals("wrongdevice")) {
            status = "locked";
            message = "הקוד השמור שייך למכשיר אחר. יש להזין קוד שהונפק לקוד המכשיר המוצג כאן. היומן והנתונים שמורים.";
        } else if (wall < trialEndMillis) {
            int days = LicenseVerifier.daysBetween(wall, trialEndMillis);
            r.put("daysLeft", days);
            status = "trial";
            message = "תקופת ניסיון: " + LicenseVerifier.renewLabel(days) + ". בסיומה נדרש קוד הפעלה.";
        } else if (good) {
            status = "expired";
            message = "המנוי פג ב-" + LicenseVerifier.formatDate(v.expiry)
                    + ". לחידוש יש להזין קוד חדש. היומן והנתונים שמורים.";
        } else {
            status = "locked";
            message = "תקופת הניסיון הסתיימה. להמשך הכתיבה יש להזין קוד רישיון. היומן והנתונים שמורים.";
        }
        r.put("status", status).put("message", message);
        // Only trial, active and promo leave the app usable.
        boolean blocked = status.equals("expired") || status.equals("locked") || status.equals("clock");
        r.put("blocked", blocked)
                .put("siteUrl", "https://site.example/fendano/");
        String devCode = (lic.boundDevice == null) ? "" : lic.boundDevice;
        // A 10-character code is split 5-5, so "ABCDEFGHIJ" becomes "ABCDE-FGHIJ"; other lengths
        // are shown unchanged.
        if (devCode != null && devCode.length() == 10) devCode = devCode.substring(0, 5) + "-" + devCode.substring(5);
        r.put("devCode", devCode == null ? "" : devCode);
        } catch (JSONException e) { /* the report keeps the fields put so far */ }

        // Promo override: until the promo date, a locked, expired or trial status becomes an open "promo" status.
        String shown = r.optString("status", "");
        if (LicenseVerifier.isValidDate("")
                && (shown.equals("locked") || shown.equals("expired") || shown.equals("trial"))) {
            long promoMillis = LicenseVerifier.expiryMillis("", tz);
            if (wall < promoMillis) {
                boolean proceed = true;
                if (shown.equals("trial")) {
                    // A trial that ends on or after the promo date is left as it is.
                    String tIs = r.optString("trialEndsAt", "");
                    proceed = !(LicenseVerifier.isValidDate(tIs) && tIs.compareTo("") >= 0);
                }
                if (proceed) try {
                    int pd = LicenseVerifier.daysBetween(wall, promoMillis);
                    r.put("status", "promo").put("blocked", false).put("daysLeft", pd).put("promoUntil", "")
                            .put("message", "שורה פתוחה חינם לכולם עד " + LicenseVerifier.formatDate("")
                                    + (pd <= 7 ? " (" + LicenseVerifier.renewLabel(pd) + ")" : "") + ". אחר כך נדרש מנוי.");
                } catch (JSONException ignored) {}
            }
        }
        return r;
    }

}
