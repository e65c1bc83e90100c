package il.fendano.app;
import android.app.Service;
import android.media.MediaPlayer;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WritingService extends Service {
    private PacedMeter core = new PacedMeter();
    private ContextTracker writingContext = new ContextTracker();
    final Cooldown countdown = new Cooldown();
    private JSONArray projects = new JSONArray();
    private JSONArray projectDrafts = new JSONArray();
    private final Timer breaks = new Timer();
    private final TimeTracker minutes;
    private final AnnouncementQueue announcements;
    final RecitationController voiceControl;
    private String announcedLine;
    private PageIndex scroll;
    private BleSensorMonitor sensor;
    private VoiceEngine voice;
    private MediaPlayer countdownPlayer;
    private MediaPlayer minuteBellPlayer;
    private boolean foreground;
    private final SessionProgress sanctify;
    // Sanctify template slot currently being recorded into, or -1.
    private int enrollSlot;

    private final LicenseVerifier license;
    private JSONObject licenseStore;

    int revision;
    boolean voiceWanted;
    String voiceFeedback;
    String voiceOutcome;
    boolean diagnostic;

    private JSONObject settings;
    private JSONArray history;
    private RecordLedger records;
    private JSONObject previewLine;
    private JSONObject recordEvent;
    private JSONObject sanctifyEvent;
    private JSONObject sanctifyMissEvent;
    private String sanctifyMissClip;
    private JSONObject restorePreview;
    private JSONObject pendingPlan;
    private RowEdit rowRevision;
    private JSONArray pendingRestore;
    private JSONArray pendingProjects;

    /**
     * Single entry point for UI commands. It is synchronized, so commands never interleave. A case
     * that breaks out of the switch reaches the shared tail (updatePower, revision bump, persist).
     * A case that returns skips that tail, so a refused start or a blocked meter verb saves
     * nothing.
     */
    public synchronized void command(String name, JSONObject payload) {
        // Both clocks are read once. Every step of one command then works from the same instant: t
        // for meter and timer arithmetic, wallMs for stored timestamps and licence checks.
        long t = now();
        long wallMs = System.currentTimeMillis();
        List<String> verbs = Arrays.asList(
                "line", "pause", "resume", "finish", "undo", "new",
                "start", "reopenProgram", "openVoice", "testVoice", "voice",
                "restartVoice", "beginRowEdit", "reviewRowEdit", "retryRowEdit",
                "cancelRowEdit", "saveRowEdit", "switchProject");
        // The listed verbs reset voice control before any guard runs, so the reset happens even
        // when the command is then refused.
        if (verbs.contains(name)) voiceControl.reset();
        // A row edit that is ready must be saved or cancelled first, so live-meter verbs are
        // refused here. Because this returns, the cases below only ever see a row edit that is not
        // ready.
        if (rowRevision != null && rowRevision.ready && (name.equals("line")
                || name.equals("pause") || name.equals("resume") || name.equals("finish")
                || name.equals("undo"))) {
            note("התוספת ממתינה לבדיקה ולשמירה.");
            return;
        }
        if (voice != null && (name.equals("line") || name.equals("pause")
                || name.equals("resume") || name.equals("finish") || name.equals("undo"))) {
            voice.cancelTest();
        }

        try {
            switch (name) {
                case "settings":
                    // An invalid phrase is removed from the payload before the merge, so the
                    // previous phrase stays in settings. A valid one is normalized in place before
                    // being copied.
                    if (payload.has("voiceLinePhrase")) {
                        String current = payload.optString("voiceLinePhrase", "");
                        String problem = HebrewCommandClassifier.validate(current);
                        if (!problem.isEmpty()) {
                            payload.remove("voiceLinePhrase");
                            note("המילה לא נשמרה: " + problem);
                        } else {
                            payload.put("voiceLinePhrase", HebrewCommandClassifier.normalize(
                                    payload.optString("voiceLinePhrase", "")));
                        }
                    }
                    // Every payload key is copied into settings unchanged, overwriting. The clamps
                    // below for dayStartMinutes and stamFont rewrite the copied value, so they
                    // must stay after this merge.
                    Iterator<String> keys = payload.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        settings.put(key, payload.get(key));
                    }
                    breaks.setMinutes(settings.optInt("breakEveryMinutes", 0), core.totalAt(t));
                    if (!settings.optBoolean("encouragement", true)) {
                        recordEvent = null;
                    }
                    if (payload.has("dayStartMinutes")) {
                        // Minutes after midnight are clamped to 0..1439. For example 1500 becomes
                        // 1439 and -5 becomes 0. The ledger gets the same clamped value, and
                        // records are then rebased on the new day boundary.
                        settings.put("dayStartMinutes",
                                Math.max(0, Math.min(1439, payload.optInt("dayStartMinutes", 0))));
                        if (records != null) records.dayStartMinutes =
                                Math.max(0, Math.min(1439, settings.optInt("dayStartMinutes", 0)));
                        rebaseRecords();
                    }
                    if (payload.has("alert") || payload.has("encouragement") || payload.has("spokenPraise")) {
                        announcements.reset();
                    }
                    if (payload.has("volume")) announcements.setVolume(settings.optInt("volume", 80));
                    if (payload.has("headsetMic") && voice != null) {
                        voice.headsetMic(settings.optBoolean("headsetMic", true));
                    }
                    // This runs on every settings command, not only when bell keys change. A
                    // disabled bell is stopped, and an active player picks up the current volume.
                    if (!minuteBellEnabled()) {
                        stopMinuteBell();
                    } else if (minuteBellPlayer != null) {
                        minuteBellPlayer.setVolume(minuteBellVolume(), minuteBellVolume());
                    }
                    // Any change that affects audio restarts minute tracking from the unpaid time
                    // at t under the current bell key.
                    if (payload.has("minuteBell") || payload.has("minuteBellVolume")
                            || payload.has("volume") || payload.has("alert")) {
                        String bellKey = minuteKey();
                        minutes.reset(core.unpaidAt(t), bellKey);
                    }
                    if (payload.has("stamFont")) {
                        // Any value other than "sefarad" is stored as "ashkenaz".
                        settings.put("stamFont",
                                "sefarad".equals(payload.optString("stamFont", ""))
                                        ? "sefarad" : "ashkenaz");
                    }
                    // Changing the sanctify setting recomputes whether it is required and clears
                    // the announced line and pending event, so the cue is rebuilt from scratch.
                    if (payload.has("sanctifyConfirm")) {
                        sanctify.active = sanctifyRequired();
                        announcedLine = "";
                        sanctifyEvent = null;
                        lineCue(false);
                    }
                    // The settings case returns instead of breaking, so its own revision bump and
                    // persist are the only ones. updatePower is not called for settings.
                    applyVoicePrefs();
                    if (voice != null) voice.sensitivity(settings.optInt("sensitivity", 65));
                    syncVoice();
                    revision++;
                    persist();
                    return;
                case "restorePurchases":
                    revision++;
                    break;

                // The normalized code is stored and written to the "fendano" preferences only when
                // the check is active. Any other status leaves the saved code untouched. apply()
                // writes asynchronously.
                case "activateLicense": {
                    String attempt = LicenseVerifier.normalizeKey(payload.optString("code", ""));
                    LicenseCheck check = license.check(wallMs, attempt);
                    if (check.status.equals("active")) {
                        try { licenseStore.put("code", attempt); } catch (JSONException ignored) { }
                        getSharedPreferences("fendano", MODE_PRIVATE).edit()
                                .putString("license", licenseStore.toString()).apply();
                        // Plan wording: lifetime has no date, trial shows its expiry, and yearly
                        // or monthly show their name and expiry. Any other plan shows an empty
                        // name.
                        String message = check.plan.equals("lifetime")
                                ? "רישיון לכל החיים הופעל."
                                : check.plan.equals("trial")
                                        ? "רישיון הניסיון הופעל עד "
                                                + LicenseVerifier.formatDate(check.expiry) + "."
                                        : "המנוי "
                                                + (check.plan.equals("yearly") ? "השנתי"
                                                        : check.plan.equals("monthly")
                                                                ? "החודשי" : "")
                                                + " הופעל עד "
                                                + LicenseVerifier.formatDate(check.expiry) + ".";
                        note(message);
                    } else if (check.status.equals("wrongdevice")) {
                        note("הקוד שייך למכשיר אחר. יש לרכוש קוד עבור קוד המכשיר המוצג כאן.");
                    } else if (check.status.equals("expired")) {
                        note("הקוד פג ב-" + LicenseVerifier.formatDate(check.expiry)
                                + ". יש לבקש קוד חדש.");
                    } else {
                        note("קוד הרישיון אינו תקין. יש להדביק אותו במלואו, כפי שהתקבל.");
                    }
                    revision++;
                    break;
                }
                case "clearLicense":
                    licenseStore.remove("code");
                    getSharedPreferences("fendano", MODE_PRIVATE).edit()
                            .putString("license", licenseStore.toString()).apply();
                    revision++;
                    note("הקוד הוסר מהמכשיר.");
                    break;

                case "start":
                    // Silent refusal: the return skips persist, and no note is shown.
                    if (hasSession() || countdown.isArmed() || pendingRestore != null) return;
                    // Only expired, locked and clock statuses block writing. An empty or unknown
                    // status lets the program start.
                    String writeBlock = entitlement(wallMs).optString("status", "");
                    if (writeBlock.equals("expired")
                            || writeBlock.equals("locked")
                            || writeBlock.equals("clock")) {
                        note("המנוי הסתיים — ראה «המנוי שלי» בהעדפות.");
                        return;
                    }
                    // An archived selection blocks the start. A missing project starts an
                    // unassigned program with a JSON null project.
                    JSONObject selectedProject = JournalCodec.findProjectById(
                            projects, settings.optString("selectedProjectId", ""));
                    if (selectedProject != null && selectedProject.optBoolean("archived")) {
                        note("בחר פרויקט פעיל לפני התחלת הכתיבה.");
                        break;
                    }
                    Object projectValue;
                    if (selectedProject == null) {
                        projectValue = JSONObject.NULL;
                    } else {
                        // The program carries the normalized project without its pageMarks board.
                        JSONObject strippedProject = JournalCodec.normalizeProject(selectedProject);
                        strippedProject.remove("pageMarks");
                        projectValue = strippedProject;
                    }
                    payload.put("project", projectValue);
                    continueAfterLast(payload);
                    // A paused draft for the selected project must be resumed before another
                    // program can start in it.
                    if (hasProjectDraft(settings.optString("selectedProjectId", ""))) {
                        note("יש לחזור לתוכנית המושהית של הפרויקט לפני התחלת תוכנית נוספת.");
                        break;
                    }
                    announcements.reset();
                    diagnostic = false;
                    voiceControl.suspended = false;
                    if (voice != null) voice.cancelTest();
                    clearVoiceFeedback();
                    if (payload.optBoolean("countdownEnabled", true)) {
                        // The plan is snapshotted through a string round trip, so later edits to
                        // the payload do not reach the deferred start.
                        pendingPlan = new JSONObject(payload.toString());
                        prepareCountdownAudio();
                        // The countdown is armed with a fresh now() rather than t. If the player
                        // fails to start, only the audio stops and the countdown stays armed.
                        countdown.arm(now());
                        if (countdownPlayer != null) {
                            try {
                                countdownPlayer.start();
                            } catch (Exception error) {
                                stopCountdownAudio();
                            }
                        }
                        promote(false);
                        syncVoice();
                        note("10 שניות הכנה; בסיום הצפצוף הארוך מתחילים");
                    } else {
                        beginWriting(payload, t, wallMs);
                        play("goodluck", true, null, cues(lineCue(true)));
                    }
                    break;

                case "skipCountdown":
                    if (countdown.isArmed() && !hasSession()) {
                        // The countdown is disarmed and the plan is taken before beginWriting
                        // runs. An armed countdown without a plan only resyncs voice.
                        JSONObject skipped = pendingPlan;
                        countdown.armed = false;
                        countdown.expiry = 0;
                        pendingPlan = null;
                        stopCountdownAudio();
                        if (skipped != null) {
                            beginWriting(skipped, t, wallMs);
                            play("goodluck", true, null, cues(lineCue(true)));
                        } else {
                            syncVoice();
                        }
                    }
                    break;

                case "cancelStart":
                    // Cancelling is unconditional. It is harmless when nothing is armed.
                    countdown.armed = false;
                    countdown.expiry = 0;
                    pendingPlan = null;
                    stopCountdownAudio();
                    syncVoice();
                    note("הספירה בוטלה. אפשר להתחיל כשתהיה מוכן");
                    break;

                case "line":
                    // Here the row edit is never ready (see the guard above), so "line" stages the
                    // edit instead of touching the live meter.
                    if (rowRevision != null) {
                        stageRowEdit(t, wallMs);
                        break;
                    }
                    // Settle first. If the paced timer has already closed rows, this press only
                    // reports them and does not also advance, so one press cannot both expire a
                    // row and close the next.
                    int settled = core.settlePaced(t, wallMs);
                    if (settled > 0) {
                        timerCrossed(settled);
                        break;
                    }
                    if (!core.tryAdvance(t, wallMs)) break;
                    resetRowMinute(t);
                    // Records are checked after the advance but before the finished test, so the
                    // row that ends the program can still set a record.
                    String lineRecord = checkRecords();
                    revision++;
                    if (core.finished) {
                        lineCue(false);
                        ended(lineRecord);
                        break;
                    }
                    play("marked", lineRecord, cues(lineCue(true)));
                    note(lineNote());
                    checkBreak();
                    break;

                case "pause":
                    // Settling comes before pausing, so a program that the timer has already
                    // completed ends here instead of being paused.
                    core.settlePaced(t, wallMs);
                    String pauseRecord = checkRecords();
                    if (core.finished) {
                        ended(pauseRecord);
                        break;
                    }
                    core.pause(t);
                    minutes.observe(minuteKey(), core.unpaidAt(t), false,
                            false, false);
                    stopMinuteBell();
                    long total = core.totalAt(t);
                    if (breaks.active) breaks.start(total);
                    if (pauseRecord != null) play("praise", pauseRecord);
                    note("הזמן בהפסקה לא נספר");
                    break;

                case "resume":
                    // Resume needs a labelled program that has not finished.
                    if (core.label.isEmpty() || core.finished) break;
                    core.begin(t, wallMs);
                    promote(false);
                    syncVoice();
                    note("ממשיכים בכתיבה");
                    break;

                case "finish":
                    // During a row edit that is not ready, "finish" stages the edit just like
                    // "line".
                    if (rowRevision != null) {
                        stageRowEdit(t, wallMs);
                        break;
                    }
                    if (!core.label.isEmpty() && !core.finished) {
                        core.settlePaced(t, wallMs);
                        String finishRecord = checkRecords();
                        // Settle and record-check first, so rows the timer already closed count
                        // before the manual stop.
                        core.stopManually(t, wallMs);
                        ended(finishRecord);
                    }
                    break;

                case "undo":
                    if (rowRevision != null) break;
                    // In paced mode only a row closed by voice or by press can be undone. An empty
                    // segment list is refused as well.
                    if (core.mode.equals("paced")
                            && (core.segmentCosts.size() <= 0
                            || !core.isSegmentFree(core.segmentCosts.size() - 1))) {
                        note("בקצב קבוע אפשר לבטל רק שורה שנסגרה בקול או בלחיצה, לא שורה שפקעה בטיימר.");
                        break;
                    }
                    if (core.undo(t)) {
                        resetRowMinute(t);
                        rebaseRecords();
                        announcedLine = "";
                        lineCue(false);
                        note("הסימון בוטל; הזמן חזר לשורה הנוכחית");
                    }
                    break;

                case "new":
                    // A fresh meter replaces the old one only after a program has finished.
                    // Earlier it is a no-op.
                    if (core.finished) {
                        stopMinuteBell();
                        announcements.reset();
                        core = new PacedMeter();
                        recordEvent = null;
                        sanctifyEvent = null; sanctifyMissEvent = null; sanctifyMissClip = null;
                        announcedLine = "";
                        sanctify.clear();
                        note("");
                    }
                    break;

                case "enterWriting": {
                    if (rowRevision != null || pendingRestore != null) {
                        note("יש לסיים קודם את הפעולה הפתוחה.");
                        break;
                    }
                    String fromPage = payload.optString("fromPage", "");
                    String toPage = payload.optString("toPage", "");
                    int fromLine = payload.optInt("fromLine", 1);
                    int toLine = payload.optInt("toLine", 1);
                    long entry = payload.optLong("endedAt", 0);
                    // A client end time is accepted up to 60 s ahead of the wall clock. With
                    // wallMs 1,000,000, endedAt 1,050,000 is kept, while 1,070,000 or 0 falls back
                    // to wallMs.
                    long closedAt = entry > 0 && entry <= wallMs + 60_000
                            ? entry : wallMs;
                    JSONArray entered;
                    int totalRows = 0;
                    try {
                        JSONObject inputProject = payload.optJSONObject("project");
                        String projectJson;
                        if (inputProject == null) {
                            projectJson = "";
                        } else {
                            JSONObject strippedInput = JournalCodec.normalizeProject(inputProject);
                            strippedInput.remove("pageMarks");
                            projectJson = strippedInput.toString();
                        }
                        // A negative totalMs is clamped to 0. Each batch gets a new random id.
                        entered = JournalCodec.buildEnteredPrograms(scroll, fromPage,
                                fromLine, toPage, toLine,
                                Math.max(0, payload.optLong("totalMs", 0)), closedAt,
                                projectJson,
                                payload.optString("label", ""), UUID.randomUUID().toString());
                        for (int newIndex = 0; newIndex < entered.length(); newIndex++) {
                            history.put(entered.getJSONObject(newIndex));
                            totalRows += entered.getJSONObject(newIndex)
                                    .getJSONArray("rows").length();
                        }
                    } catch (AppException problem) {
                        note(problem.getMessage());
                        break;
                    }
                    // Keep planner progress in step with rows written by entry:
                    // advance only when the plan still starts where this batch did.
                    if (!hasSession() && !countdown.isArmed()) {
                        try {
                            JSONObject plan = settings.optJSONObject("plan");
                            if (plan != null && plan.optString("page", "").equals(fromPage)
                                    && plan.optInt("startLine", 1) == fromLine) {
                                JSONObject continuation = scroll.advance(
                                        toPage, toLine, 1);
                                if (continuation != null) {
                                    settings.put("plan", new JSONObject(plan.toString())
                                            .put("page", continuation.optString("page"))
                                            .put("startLine", continuation.optInt("line")));
                                }
                            }
                        } catch (Exception ignored) {
                            // A malformed plan never blocks saving entered rows.
                        }
                    }
                    rebaseRecords();
                    note("נרשמו ביומן " + totalRows + " שורות שנכתבו בלי הטיימר.");
                    break;
                }

                case "reopenProgram":
                    if (countdown.isArmed() || pendingRestore != null) break;
                    if (isEntered(payload.optString("id"))) {
                        note("דיווח על כתיבה אינו נפתח מחדש. אפשר להוסיף דיווח נוסף.");
                        break;
                    }
                    // The reopened state is computed first, but core and history are replaced only
                    // after the draft check passes. A refused reopen leaves the journal as it was.
                    ProgramResult reopened = ProgramResult.completeProgram(
                            core, payload.optString("id"), history);
                    if (voice != null) {
                        voice.stop();
                        voice.cancelTest();
                    }
                    String reopenedProject = JournalCodec.projectIdOf(
                            JournalCodec.programToJson(reopened.state, 0L));
                    if (hasProjectDraft(reopenedProject)) {
                        note("יש לסיים קודם את התוכנית המושהית של הפרויקט.");
                        break;
                    }
                    core = reopened.state;
                    history = reopened.remaining;
                    settings.put("selectedProjectId", reopenedProject);
                    rebaseRecords();
                    resetRowMinute(t);
                    announcedLine = "";
                    sanctifyEvent = null; sanctifyMissEvent = null; sanctifyMissClip = null;
                    lineCue(false);
                    // Context and break timer are rebased on the program's scheduled start. begin
                    // runs last, so the gap since it finished is not counted.
                    writingContext = ContextTracker.reset(reopened.context, core.scheduledStart);
                    diagnostic = false;
                    voiceControl.suspended = false;
                    clearVoiceFeedback();
                    breaks.setMinutes(settings.optInt("breakEveryMinutes", 0),
                            core.scheduledStart);
                    breaks.start(core.scheduledStart);
                    core.begin(t, wallMs);
                    promote(false);
                    syncVoice();
                    note("ממשיכים באותה תוכנית. הזמן שבין הסיום להמשך אינו נספר.");
                    break;

                case "previewLine":
                    String pagePreview = payload.optString("page", "");
                    // The line is clamped to 1..1000. An empty page clears the preview, and so
                    // does any lookup failure.
                    int linePreview = Math.max(1, Math.min(1000, payload.optInt("line", 1)));
                    try {
                        if (pagePreview.isEmpty()) {
                            previewLine = null;
                        } else {
                            PacedMeter probe = new PacedMeter();
                            probe.page = pagePreview;
                            probe.level = Math.max(1, linePreview);
                            previewLine = scroll.lineDetails(probe);
                        }
                    } catch (Exception ignored) {
                        previewLine = null;
                    }
                    revision++;
                    break;

                case "clearPreviewLine":
                    previewLine = null;
                    revision++;
                    break;

                case "beginRowEdit": {
                    if (hasSession() || countdown.isArmed() || pendingRestore != null) {
                        break;
                    }
                    JSONObject source = null;
                    int matches = 0;
                    for (int historyIndex = 0; historyIndex < history.length(); historyIndex++) {
                        JSONObject candidate = history.getJSONObject(historyIndex);
                        if (candidate.optString("id")
                                .equals(payload.optString("id")))  {
                            source = candidate;
                            matches++;
                        }
                    }
                    // Exactly one history entry must match. None or a duplicate throws, and the
                    // generic failure note is shown.
                    if (matches != 1) {
                        throw new JSONException("program missing");
                    }
                    // Entered programs have no measured time, so they cannot take a row edit.
                    if ("entered".equals(source.optString("mode"))) {
                        note("בדיווח על כתיבה אין זמן מדוד להשלים.");
                        break;
                    }
                    // rowIndex is required; if it is absent, getInt throws.
                    rowRevision = new RowEdit(payload.getInt("rowIndex"),
                            payload.optString("kind", "writing"), source);
                    startRowEdit(t, wallMs);
                    break;
                }

                case "reviewRowEdit":
                    // Staging runs only once. A ready edit waits for save or cancel.
                    if (rowRevision != null && !rowRevision.ready) {
                        stageRowEdit(t, wallMs);
                    }
                    break;

                case "retryRowEdit":
                    if (rowRevision != null) startRowEdit(t, wallMs);
                    break;

                case "cancelRowEdit":
                    if (rowRevision == null) break;
                    JSONObject original = rowRevision.original;
                    // The edit is cleared before the original is restored.
                    rowRevision = null;
                    restoreEditedProgram(original);
                    note("התוספת בוטלה. התוכנית המקורית נשמרה ללא שינוי.");
                    break;

                case "saveRowEdit":
                    if (rowRevision != null && rowRevision.ready) {
                        // Both results are built from the edit and core before the edit is
                        // cleared.
                        JSONArray updatedHistory = rowRevision.replaceInProgram(
                                history, core);
                        JSONObject editedProgram = rowRevision.buildEditedProgram(core);
                        history = updatedHistory;
                        rowRevision = null;
                        restoreEditedProgram(editedProgram);
                        note("התוספת נשמרה בשורה ובסיכום התוכנית.");
                    }
                    break;

                case "voice":
                    // Turning voice on needs the microphone. Turning it off is always allowed.
                    if (payload.optBoolean("enabled", false) && !microphoneAllowed()) {
                        micDenied();
                        break;
                    }
                    voiceControl.enabled = payload.optBoolean("enabled", false);
                    settings.put("voiceEnabled", voiceControl.enabled);
                    diagnostic = false;
                    if (voice != null) voice.cancelTest();
                    clearVoiceFeedback(); sanctify.active = sanctifyRequired(); announcedLine = ""; sanctifyEvent = null; lineCue(false);
                    syncVoice();
                    break;

                case "restartVoice":
                    if (voice != null) {
                        voice.stop();
                        voice.cancelTest();
                    }
                    diagnostic = false;
                    clearVoiceFeedback();
                    syncVoice();
                    break;

                case "micDenied":
                    micDenied();
                    break;

                case "openVoice":
                    voiceControl.suspended = true;
                    syncVoice();
                    break;

                case "testVoice":
                    if (!microphoneAllowed()) {
                        micDenied();
                        break;
                    }
                    voiceControl.enabled = true;
                    voiceControl.suspended = true;
                    settings.put("voiceEnabled", true);
                    diagnostic = true;
                    clearVoiceFeedback();
                    sanctify.active = sanctifyRequired();
                    syncVoice();
                    // The test runs only if syncVoice left voice wanted and an engine exists.
                    if (voiceWanted && voice != null) voice.test();
                    break;

                case "enrollSanctify":
                    if (!microphoneAllowed()) {
                        micDenied();
                        break;
                    }
                    int enrollTarget = payload.optInt("slot", -1);
                    // Slots 0..4 are accepted. Anything else is ignored silently. The prompt
                    // counts from 1, so slot 2 is shown as recording 3 of 5.
                    if (enrollTarget >= 0 && enrollTarget < 5) {
                        voiceControl.enabled = true;
                        voiceControl.suspended = true;
                        settings.put("voiceEnabled", true);
                        diagnostic = false;
                        clearVoiceFeedback();
                        enrollSlot = enrollTarget;
                        sanctify.active = sanctifyRequired();
                        syncVoice();
                        voiceFeedback = "אמור עכשיו «לשם קדושת השם» כמו שאתה רגיל לומר בזמן הכתיבה (הקלטה "
                                + (enrollTarget + 1) + " מתוך 5).";
                        voiceOutcome = "enroll";
                        revision++;
                    }
                    break;

                case "removeSanctifyTemplate":
                    List<String> templates = sanctifyTemplates();
                    int removedSlot = payload.optInt("slot", -1);
                    // Slot -2 blanks every template. A single slot is blanked rather than removed,
                    // so the other slots keep their indices. Either way enrollment stops.
                    if (removedSlot == -2) {
                        for (int templateIndex = 0; templateIndex < templates.size(); templateIndex++) {
                            templates.set(templateIndex, "");
                        }
                    } else if (removedSlot >= 0 && removedSlot < templates.size()) {
                        templates.set(removedSlot, "");
                    }
                    settings.put("sanctifyTemplates", new JSONArray(templates));
                    enrollSlot = -1;
                    applyVoicePrefs();
                    persist();
                    revision++;
                    note(removedSlot == -2
                            ? "ההקלטות האישיות נמחקו."
                            : "ההקלטה נמחקה.");
                    break;

                case "closeVoice":
                case "stopTest":
                    enrollSlot = -1;
                    voiceControl.suspended = false;
                    diagnostic = false;
                    if (voice != null) voice.cancelTest();
                    syncVoice();
                    break;

                case "testAlert":
                    play("line", true);
                    break;

                case "testMinuteBell":
                    // The bell test is refused while an announcement or the countdown audio may be
                    // playing.
                    if (announcements.hasRemaining() || countdown.isArmed()) {
                        note("הודעה מתנגנת כעת. נסה את הפעמון בעוד רגע.");
                    } else {
                        playMinuteBell(true);
                    }
                    break;

                case "removeAudio":
                    new File(getFilesDir(), "custom-line.m4a").delete();
                    revision++;
                    break;

                case "audioChanged":
                    revision++;
                    note("ההקלטה האישית נשמרה");
                    break;

                case "resetRecord":
                    if (records != null) {
                        // During a row edit an empty PacedMeter is passed instead of core.
                        records.reset(payload.optString("kind"), wallMs, allProjectRecords(),
                                rowRevision == null ? core : new PacedMeter());
                        announcements.reset();
                        recordEvent = null;
                        note("השיא אופס. המעקב יכלול שורות שיושלמו מעכשיו; היומן נשמר.");
                    }
                    break;

                case "dismissLastRecord":
                    if (records != null) {
                        String recordKind = payload.optString("kind", "");
                        boolean cleared = records.completeKind(
                                rowRevision == null ? core : new PacedMeter(),
                                recordKind, allProjectRecords());
                        announcements.reset();
                        recordEvent = null;
                        note(cleared
                                ? (recordKind.equals("speed")
                                ? "שיא המהירות האחרון בוטל. השיא הקודם חזר."
                                : "שיא הכמות האחרון בוטל. השיא הקודם חזר.")
                                : "אין שיא לבטל.");
                    }
                    break;

                case "snoozeBreak":
                    breaks.restartTenMinutes(core.totalAt(t));
                    note("תזכורת נוספת בסיום שורה, אחרי עוד 10 דקות כתיבה");
                    // A snooze restarts the break timer from the current total at t.
                    break;

                case "markPages":
                    String markedProject = payload.getString("id");
                    String markValue = payload.optString("mark", "");
                    int firstMarked = payload.getInt("from");
                    projects = JournalCodec.setPageMark(projects, markedProject,
                            firstMarked, payload.optInt("to", firstMarked), markValue);
                    note(markValue.isEmpty()
                            ? "הסימון הידני הוסר. המשבצת מחושבת שוב לפי הכתיבה."
                            : "הסימון נשמר בלוח העמודים.");
                    break;

                case "markMistake":
                    boolean mistake = payload.optBoolean("mistake", true);
                    String mistakeNote = JournalCodec.normalizeNote(payload.optString("note", ""));
                    String markedProgram = payload.optString("id", "");
                    // Live path: it applies while a session runs, no row edit is open, and the id
                    // is empty or names the live program. Without rowIndex it marks the current
                    // open row, at index segmentCosts.size().
                    if (hasSession() && rowRevision == null && (markedProgram.isEmpty()
                            || markedProgram.equals(core.label))) {
                        int live = payload.has("rowIndex")
                                ? payload.optInt("rowIndex", core.segmentCosts.size())
                                : core.segmentCosts.size();
                        if (!core.setSegmentNote(live, mistake, mistakeNote)) {
                            note("השורה אינה בתוכנית הפעילה.");
                            break;
                        }
                        // The displayed line is core.level plus the row offset, passed through
                        // shown().
                        note(mistakeMessage(shown(core.level + live), mistake, mistakeNote));
                        break;
                    }
                    if (hasSession() || rowRevision != null || countdown.isArmed()) {
                        note("יש לסיים את המדידה לפני סימון טעות בתוכנית שמורה.");
                        break;
                    }
                    // Saved path: an empty id falls back to the live program's label, and it must
                    // match exactly one history entry.
                    if (markedProgram.isEmpty()) markedProgram = core.label;
                    if (markedProgram.isEmpty()) throw new JSONException("program missing");
                    int moteRow = payload.getInt("rowIndex");
                    JSONArray marked = new JSONArray();
                    int markedCount = 0;
                    JSONObject changedProgram = null;
                    for (int programIndex = 0; programIndex < history.length();
                            programIndex++) {
                        JSONObject program = history.getJSONObject(programIndex);
                        if (program.optString("id").equals(markedProgram)) {
                            changedProgram = JournalCodec.setRowMistake(program, moteRow, mistake, mistakeNote);
                            marked.put(changedProgram);
                            markedCount++;
                        } else {
                            marked.put(program);
                        }
                    }
                    if (markedCount != 1 || changedProgram == null) {
                        throw new JSONException("program missing or duplicated");
                    }
                    history = marked;
                    // When the saved program is the one core holds, core is reloaded from the
                    // changed copy.
                    if (core.label.equals(markedProgram)) restoreEditedProgram(changedProgram);
                    // The displayed line is the program's startLine plus the row. For example
                    // startLine 12 and rowIndex 3 gives 15.
                    note(mistakeMessage(changedProgram.optInt("startLine", 1) + moteRow, mistake, mistakeNote));
                    break;

                case "markPartial":
                    if (!hasSession()) {
                        note("אין תוכנית פעילה לסימון שורה.");
                        break;
                    }
                    // Without "partial" in the payload, the current frozen flag is toggled.
                    boolean partial = payload.optBoolean("partial", !core.frozen);
                    core.frozen = partial;
                    note(partial
                            ? "השורה סומנה כשורה לא מלאה. זמנה לא ייכנס לשיא המהירות."
                            : "הסימון הוסר. השורה תיחשב שורה מלאה.");
                    break;

                case "deleteProject":
                    String deletedProject = payload.getString("id");
                    if (JournalCodec.findProjectById(projects, deletedProject) == null) throw new JSONException("project missing");
                    // A project is protected while its live session runs or while it has a paused
                    // draft. The open countdown, row edit and restore are checked separately
                    // below.
                    if ((deletedProject.equals(JournalCodec.projectIdOf(coreJSON()))
                            && hasSession()) || hasProjectDraft(deletedProject)) {
                        note("יש לסיים את התוכנית של הפרויקט לפני מחיקתו.");
                        break;
                    }
                    if (countdown.isArmed() || rowRevision != null || pendingRestore != null) {
                        note("יש לסגור את הספירה, התוספת או השחזור לפני מחיקת פרויקט.");
                        break;
                    }
                    // Programs of the deleted project stay in history, detached. The count is
                    // reported.
                    JSONObject deleted = JournalCodec.detachProject(projects, history, deletedProject);
                    projects = deleted.getJSONArray("projects");
                    history = deleted.getJSONArray("history");
                    if (deletedProject.equals(settings.optString("selectedProjectId"))) settings.put("selectedProjectId", "");
                    for (int progressIndex = 0; progressIndex < history.length();
                            progressIndex++) {
                        JSONObject orphan = history.getJSONObject(progressIndex);
                        // If the finished program that core holds is still in history, core is
                        // reloaded so it reflects the detached project.
                        if (orphan.optString("id").equals(core.label) && !hasSession()) {
                            restoreEditedProgram(orphan);
                            break;
                        }
                    }
                    int orphaned = deleted.getInt("detached");
                    note(orphaned > 0
                            ? "הפרויקט נמחק. " + orphaned
                            + " התוכניות שלו נשארו ביומן, בלי שיוך לפרויקט."
                            : "הפרויקט נמחק.");
                    break;

                case "archiveProject":
                    String archivedProject = payload.getString("id");
                    JSONObject existingProject = JournalCodec.findProjectById(projects, archivedProject);
                    if (existingProject == null) throw new JSONException("project missing");
                    // Only archiving is guarded. Unarchiving is always allowed.
                    if (payload.optBoolean("archived") && (
                            (archivedProject.equals(JournalCodec.projectIdOf(coreJSON()))
                                    && hasSession()) || hasProjectDraft(archivedProject))) {
                        note("יש לסיים את התוכנית של הפרויקט לפני העברה לארכיון.");
                        break;
                    }
                    JSONObject archived = new JSONObject(existingProject.toString())
                            .put("archived", payload.optBoolean("archived"));
                    projects = JournalCodec.upsertProject(projects, archived);
                    if (archived.optBoolean("archived")
                            && archivedProject.equals(settings.optString("selectedProjectId"))) {
                        settings.put("selectedProjectId", "");
                    }
                    note(archived.optBoolean("archived")
                            ? "הפרויקט הועבר לארכיון. הסיכומים נשמרו."
                            : "הפרויקט חזר לרשימת הפרויקטים.");
                    break;

                case "saveProject":
                    JSONObject savedProject = new JSONObject(payload.toString());
                    if (savedProject.optString("id").isEmpty()) {
                        savedProject.put("id", UUID.randomUUID().toString());
                    }
                    JSONObject existingDraft = JournalCodec.findProjectById(
                            projects, savedProject.optString("id"));
                    // A save that omits pageMarks keeps the board already stored for that project.
                    if (existingDraft != null && !savedProject.has("pageMarks")
                            && existingDraft.has("pageMarks")) {
                        savedProject.put("pageMarks",
                                existingDraft.getJSONObject("pageMarks"));
                    }
                    projects = JournalCodec.upsertProject(projects, savedProject);
                    note("הפרויקט נשמר. התמחור החדש יחול על תוכניות חדשות.");
                    break;

                case "assignProject":
                    if (hasSession() || rowRevision != null || countdown.isArmed()) {
                        break;
                    }
                    String assignedProgram = payload.getString("id");
                    String assignedProject = payload.optString("projectId", "");
                    JSONObject targetProject = JournalCodec.findProjectById(projects, assignedProject);
                    // An empty projectId unassigns, giving a JSON null project. An unknown or
                    // archived target throws.
                    if (!assignedProject.isEmpty() && (targetProject == null
                            || targetProject.optBoolean("archived"))) {
                        throw new JSONException("project unavailable");
                    }
                    JSONArray linked = new JSONArray();
                    JSONObject linkedProgram = null;
                    for (int programIndex = 0; programIndex < history.length();
                            programIndex++) {
                        JSONObject program = history.getJSONObject(programIndex);
                        if (program.optString("id").equals(assignedProgram)) {
                            // The program is copied through a string round trip before relinking.
                            // The attached project has its pageMarks removed.
                            JSONObject copied = new JSONObject(program.toString());
                            Object linkValue;
                            if (targetProject == null) {
                                linkValue = JSONObject.NULL;
                            } else {
                                JSONObject strippedTarget = JournalCodec.normalizeProject(targetProject);
                                linkValue = strippedTarget;
                                strippedTarget.remove("pageMarks");
                            }
                            copied.put("project", linkValue);
                            linkedProgram = copied;
                            linked.put(copied);
                        } else {
                            linked.put(program);
                        }
                    }
                    if (linkedProgram == null) throw new JSONException("program missing");
                    history = linked;
                    if (core.label.equals(assignedProgram)) restoreEditedProgram(linkedProgram);
                    note("התוכנית שויכה לפרויקט. הפדיון חושב לפי התמחור שנבחר.");
                    break;

                case "switchProject":
                    if (countdown.isArmed() || rowRevision != null || pendingRestore != null) {
                        note("יש לסגור את הספירה, התוספת או השחזור לפני מעבר לפרויקט.");
                        break;
                    }
                    String switchedProject = payload.optString("id", "");
                    JSONObject targetDraft = JournalCodec.findProjectById(
                            projects, switchedProject);
                    if (!switchedProject.isEmpty()
                            && (targetDraft == null
                            || targetDraft.optBoolean("archived"))) {
                        throw new JSONException("project unavailable");
                    }
                    // Switching to the project of the live session is a no-op.
                    if (hasSession() && switchedProject.equals(
                            JournalCodec.projectIdOf(coreJSON()))) break;
                    // The meter is paused before coreJSON() is taken, so the stored draft holds
                    // paused state.
                    core.pause(t);
                    ValuePair nextProject =
                            JournalCodec.resolveDraft(projectDrafts,
                                    coreJSON(), switchedProject);
                    if (voice != null) {
                        voice.stop();
                        voice.cancelTest();
                    }
                    stopMinuteBell();
                    announcements.reset();
                    projectDrafts = (JSONArray) nextProject.first;
                    JSONObject nextProgram = (JSONObject) nextProject.second;
                    // No draft for the target project means an empty meter and a fresh context.
                    core = nextProgram == null ? new PacedMeter()
                            : JournalCodec.programFromJson(nextProgram);
                    writingContext = nextProgram == null ? new ContextTracker()
                            : ContextTracker.reset(nextProgram.optJSONObject("context"),
                            core.scheduledStart);
                    settings.put("selectedProjectId", switchedProject);
                    diagnostic = false;
                    voiceControl.suspended = false;
                    clearVoiceFeedback();
                    resetRowMinute(t);
                    breaks.setMinutes(settings.optInt("breakEveryMinutes", 0),
                            core.scheduledStart);
                    breaks.start(core.scheduledStart);
                    rebaseRecords();
                    announcedLine = ""; sanctifyEvent = null; sanctifyMissEvent = null; sanctifyMissClip = null; lineCue(false);
                    syncVoice();
                    String projectName = followProject(switchedProject);
                    note(hasSession()
                            ? "התוכנית נטענה בהשהיה. לחץ על ממשיכים לכתוב."
                            : projectName.isEmpty()
                            ? "הפרויקט נבחר. אפשר להתחיל תוכנית חדשה."
                            : "הפרויקט נבחר. ממשיכים מ" + projectName + ".");
                    break;

                case "sensorDiscover":
                    if (sensor != null) sensor.runOnMain(sensor::discover);
                    break;
                case "sensorSelect":
                    if (sensor != null) sensor.setAddress(payload.optString("device", ""));
                    // The foreground notice is refreshed only while foreground and a program is
                    // active.
                    if (foreground && core.active) promote(voiceWanted);
                    break;
                case "sensorForget":
                    if (sensor != null) sensor.stop();
                    break;
                case "sensorRetry":
                    if (sensor != null) sensor.start();
                    break;
                case "sensorStopDiscovery":
                    if (sensor != null) sensor.refresh();
                    break;

                case "deleteRow":
                    if (hasSession() || rowRevision != null || countdown.isArmed()) {
                        note("יש לסיים את המדידה לפני מחיקת שורה שמורה.");
                        break;
                    }
                    String editedId = payload.getString("id");
                    JSONArray edited = new JSONArray();
                    JSONObject result = null;
                    int matched = 0;
                    for (int programIndex = 0; programIndex < history.length(); programIndex++) {
                        JSONObject program = history.getJSONObject(programIndex);
                        if (program.optString("id").equals(editedId)) {
                            result = JournalCodec.removeRow(program, payload.getInt("rowIndex"));
                            edited.put(result);
                            matched++;
                        } else {
                            edited.put(program);
                        }
                    }
                    // Exactly one program must match. The row is removed through JournalCodec on
                    // that copy only.
                    if (matched != 1) throw new JSONException("program missing or duplicated");
                    history = edited;
                    // The live program is reloaded; otherwise records are only rebased.
                    if (core.label.equals(editedId)) restoreEditedProgram(result); else rebaseRecords();
                    note("השורה נמחקה. הזמנים, הכמות והשיאים חושבו מחדש.");
                    break;

                case "deleteProgram":
                    String deletedId = payload.optString("id", "");
                    // A program under row edit cannot be deleted, nor can the live session's
                    // program. An empty id does nothing.
                    if (rowRevision != null && rowRevision.original.optString("id").equals(deletedId)) { note("יש לסיים או לבטל את התוספת לפני מחיקת התוכנית."); break; }
                    if (deletedId.isEmpty()) break;
                    if (hasSession() && core.label.equals(deletedId)) { note("אפשר למחוק רק תוכנית שהושלמה"); break; }
                    JSONArray kept = new JSONArray();
                    boolean removed = false;
                    for (int programIndex = 0; programIndex < history.length(); programIndex++) {
                        JSONObject program = history.optJSONObject(programIndex);
                        // Every entry with the id is dropped. Non-object entries are kept as they
                        // are.
                        if (program != null && program.optString("id").equals(deletedId)) removed = true;
                        else kept.put(history.get(programIndex));
                    }
                    if (removed) {
                        history = kept;
                        // core is cleared only when it holds this same finished program.
                        if (core.finished && core.label.equals(deletedId)) core = new PacedMeter();
                        rebaseRecords();
                        note("התוכנית נמחקה מהיומן");
                    } else note("התוכנית כבר אינה ביומן");
                    break;

                case "clearHistory":
                    String clearedMessage;
                    // Clearing is refused during a row edit. A finished core is dropped together
                    // with the journal.
                    if (rowRevision != null) {
                        clearedMessage = "יש לסיים או לבטל את התוספת לפני ניקוי היומן.";
                    } else {
                        history = new JSONArray();
                        if (core.finished) core = new PacedMeter();
                        rebaseRecords();
                        clearedMessage = "היומן נוקה";
                    }
                    note(clearedMessage);
                    break;

                case "confirmRestore":
                    if (pendingRestore == null) {
                        break;
                    }
                    if (hasSession() || countdown.isArmed()) {
                        note("אפשר לשחזר גיבוי לאחר סיום התוכנית הפעילה");
                        break;
                    }
                    JSONArray currentHistory = history;
                    JSONArray merged = JournalCodec.mergeHistory(currentHistory, projectDrafts, pendingRestore);
                    // The reported count is the growth of history. For example 40 entries merging
                    // to 46 reports 6.
                    int restored = merged.length() - currentHistory.length();
                    projects = JournalCodec.mergeProjects(
                            projects,
                            pendingProjects == null ? new JSONArray() : pendingProjects);
                    this.history = merged;
                    rebaseRecords();
                    // The pending restore is cleared only after a successful merge. A failure
                    // leaves it pending for another try.
                    pendingRestore = null;
                    pendingProjects = null;
                    restorePreview = null;
                    note("נוספו ליומן " + restored + " תוכניות מהגיבוי");
                    break;

                case "cancelRestore":
                    pendingRestore = null;
                    pendingProjects = null;
                    restorePreview = null;
                    break;

                default:
                    break;
            }
        } catch (Exception error) {
            note("הפעולה לא הושלמה. אפשר לנסות שוב.");
        }
        updatePower();
        revision++;
        persist();
    }

}
