package il.fendano.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WritingService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running;
     * volatile lets other threads read the latest value without taking the service lock.
     */
    public static volatile WritingService instance;

    /**
     * Runs on the main thread and carries the ticker posted in onCreate, the delayed end of a beep
     * tone, and the ready callback that suspendVoice posts when no engine exists.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /** The activity's view-only refresh callback. */
    private Runnable uiRefresh;
    /**
     * Partial wake lock created in onCreate. It is not reference counted, so updatePower can
     * acquire and release it repeatedly, and one release frees it no matter how many acquires came
     * before.
     */
    private PowerManager.WakeLock wake;
    /**
     * Player for the announcement clip now sounding, or null. The completion and error callbacks
     * compare their player with this field, so only the newest player can end or fail the current
     * queue item.
     */
    MediaPlayer player;
    /**
     * Countdown sound prepared in prepareCountdownAudio and started by the start command;
     * stopCountdownAudio releases it and sets the field back to null.
     */
    private MediaPlayer countdownPlayer;
    /**
     * Set while a minute bell is loaded or sounding and cleared by stopMinuteBell; tick treats a
     * non-null value as a busy speaker and does not let another bell start.
     */
    private MediaPlayer minuteBellPlayer;
    /**
     * Tone generator used in place of a clip when the queue asks for a plain beep;
     * stopAnnouncementOutput releases it.
     */
    private ToneGenerator tone;
    /**
     * Delayed runnable that ends a beep after 350 ms; it is kept so stopAnnouncementOutput can
     * remove it from the handler before it fires.
     */
    private Runnable toneDone;

    // timing core that owns the timing state
    private PacedMeter core = new PacedMeter();
    /**
     * Tracks unpaid time for the minute bell. It is reset with the current minuteKey() whenever
     * the open row or the program changes, and its observe() result tells tick whether to ring the
     * bell.
     */
    private final TimeTracker minutes;
    /**
     * Sensor samples and check-in attached to the current program. It is replaced every time core
     * is, and coreJSON writes it under the context key together with the program's elapsed time.
     */
    private SensorLog writingContext = new SensorLog();

    /**
     * True after promote() has put the service in the foreground. updatePower clears it when
     * nothing needs the service any more, and tick and checkBreak only refresh the notification
     * while it is set.
     */
    private boolean foreground;
    /**
     * Whether the activity is on screen, set only through setUiVisible. Together with the
     * voiceInBackground setting it decides whether the engine listens and whether recognized text
     * is handled at all.
     */
    private boolean uiVisible;
    /**
     * True while a microphone test runs; only testVoice sets it, most other voice and session
     * changes clear it, and state() exports it.
     */
    boolean diagnostic;
    /**
     * Change counter exported in state(). Every visible change increments it, and command() always
     * adds one more at its tail, so the screen can tell that its copy is stale.
     */
    int revision;
    /**
     * While it is set, core holds a temporary one-row meter for the edit, line and finish stage
     * the edit instead of closing rows, and the record ledger is given an empty meter in place of
     * core.
     */
    private RowEdit rowRevision; // the open row edit, or null

    /**
     * Pre-start countdown with its expiry on the now() clock. tick starts the parked plan 600 ms
     * after that expiry and clears armed; skipCountdown and cancelStart clear it by hand.
     */
    final Cooldown countdown = new Cooldown();
    /**
     * Project list as JSON objects. Commands replace the whole array with the result of a
     * JournalCodec call instead of editing entries in place.
     */
    private JSONArray projects = new JSONArray();
    /**
     * Programs parked per project by switchProject. While a project has a draft, starting,
     * reopening, deleting or archiving on that project is refused until the draft is resumed.
     */
    private JSONArray projectDrafts = new JSONArray();
    /**
     * Projects parsed from a staged backup; kept together with pendingRestore until confirmRestore
     * merges them or cancelRestore drops them.
     */
    private JSONArray pendingProjects;
    /**
     * Copy of the start payload waiting for the countdown. tick or skipCountdown hands it to
     * beginWriting; cancelStart drops it.
     */
    private JSONObject pendingPlan;
    /**
     * Programs parsed from a backup by stageRestore. While it is non-null, start, entering written
     * rows, row edits and switching or deleting projects are refused until it is confirmed or
     * cancelled.
     */
    private JSONArray pendingRestore;
    /**
     * Counts the screen shows before a restore is confirmed: projects added, programs added,
     * duplicates and total.
     */
    private JSONObject restorePreview;
    /**
     * Line details for a page and line the user is browsing, or null when nothing is being
     * previewed.
     */
    private JSONObject previewLine;
    /**
     * All user settings as one JSON object, loaded in loadState and saved whole by persist; the
     * settings command merges payload keys into it key by key.
     */
    private JSONObject settings;
    /**
     * Journal of finished programs. Several commands build a new array and assign it here, and
     * journalForScreen rebuilds its screen copy when the array identity or its length changes.
     */
    private JSONArray history;
    /**
     * Personal-best ledger, or null when the praise catalogue asset cannot be loaded; every use
     * checks for null before calling it.
     */
    private RecordLedger records;
    /**
     * Praise card for a new personal best; state() exports it only until recordExpiresAt and only
     * while the encouragement setting is on.
     */
    private JSONObject recordEvent;
    private long recordExpiresAt;
    /**
     * Queue of announcement clips; it reaches back into this service through a ServiceHolder to
     * play each clip through playAnnouncementOutput.
     */
    private final AnnouncementQueue announcements;
    /**
     * True while a clip or beep is sounding; stopAnnouncementOutput uses it so the trailing guard
     * is re-armed once per cue rather than on every stop call.
     */
    private boolean announcementAudible;
    /**
     * now() time until which recognition should stay suppressed; setVoice hands the remaining span
     * to an engine it starts while a sound is still going.
     */
    private long announcementGuardUntil;
    /**
     * Screen copy of the journal built by journalForScreen, and the history array it was built
     * from.
     */
    private JSONArray screenHistory, screenHistorySource;
    /**
     * Length of history when the screen copy was built; the starting value of -1 forces the first
     * build.
     */
    private int screenHistoryCount = -1;
    // manually-triggered break windows
    private final Timer breaks = new Timer();
    /**
     * Incremented by every persist(); exported in state() so the screen can tell when the saved
     * data changed.
     */
    private int dataRevision;
    /**
     * now() times of the last save and the last notification refresh; tick uses them to save at
     * most every 5 s while writing and refresh the notification every 15 s.
     */
    private long lastSave, lastNotify;
    /**
     * Wall-clock time of the latest notice, exported with it so the screen can tell a repeated
     * text from an old one.
     */
    private long noticeAt;

    /**
     * Bluetooth sensor monitor created in onCreate; every use in this class checks it for null
     * first.
     */
    private BleSensorMonitor sensor;

    /**
     * Microphone level shown on screen; setVoice sets it back to 0 when listening stops.
     */
    int micLevel;
    /**
     * Whether the engine should be listening, as last decided by syncVoice through setVoice;
     * setVoice drops it back to false when the engine fails to start.
     */
    boolean voiceWanted;
    String voiceStatus;
    private String lastHeard;
    private String notice;
    /**
     * Short engine state exported to the screen; this class sets it to off, ready, background,
     * permission or error.
     */
    String voicePhase;
    String voiceOutcome;
    String voiceFeedback;
    /**
     * Wall-clock time of the last voice result or permission error; clearVoiceFeedback resets it
     * to 0.
     */
    long voiceResultAt;
    /**
     * Latency that came with the last result, and below it the response time that recognized()
     * derives from it.
     */
    private long voiceLatencyMs;
    private long voiceResponseMs;

    /**
     * Interprets recognized text against core. Its enabled flag mirrors the voiceEnabled setting,
     * and suspended marks test, enrollment and open-panel modes in which listening goes on without
     * a session.
     */
    final RecitationController voiceControl;

    /**
     * Created lazily by setVoice the first time listening is wanted, and closed in onDestroy.
     */
    private VoiceEngine voice;
    private SubscriptionManager subscriptions;
    private long lastSubscriptionCheck;

    /**
     * Page and line index of the scroll, loaded from assets in loadState; an empty index when
     * loading fails.
     */
    private PageIndex scroll;
    /** Cached catalogue of the scroll, so the picker can populate without re-parsing the asset. */
    private JSONArray scrollCatalogue;

    /**
     * Key made of program id and line for the last holy line announced, so lineCue does not repeat
     * the card and reminder for the same line.
     */
    private String announcedLine;

    /**
     * Tracks sanctify declarations for the line being written, plus a snapshot of the line before
     * it so a declaration heard just before a row closed can still be credited there.
     */
    private final SessionProgress sanctify;
    /**
     * Screen card for the current holy line, or null when the open row has no holy name.
     */
    private JSONObject sanctifyEvent;
    /**
     * Missed-declaration clip waiting to be put in front of the next cue list by cues().
     */
    private String sanctifyMissClip;
    /**
     * Screen card for the last line closed without enough declarations; state() shows it only
     * until sanctifyMissExpiresAt, set 20 s after the card is made.
     */
    private JSONObject sanctifyMissEvent;
    private long sanctifyMissExpiresAt;

    /**
     * True while a minute bell sounds; stopMinuteBell uses it so the trailing guard is re-armed
     * once.
     */
    private boolean minuteBellAudible;

    /**
     * Licence checker; onCreate binds it to this device's code.
     */
    private final LicenseVerifier license;

    /**
     * Licence code plus the firstSeen and maxWall bookkeeping of entitlement(), saved as JSON
     * under the license key of the preferences.
     */
    private JSONObject licenseStore;

    // Sanctify template slot currently being recorded into, or -1.
    private int enrollSlot;

    /**
     * Posted on the main handler in onCreate and removed in onDestroy.
     */
    private final Runnable ticker;
    /**
     * Notification id used for startForeground and for the refreshes in tick and checkBreak, so
     * they all update the same ongoing notification.
     */
    private static final int FOREGROUND_ID = 7;
    /**
     * Quiet margin added after every sound before recognition may pick up speech again.
     */
    private static final long ANNOUNCEMENT_GUARD_MS = 650L;

    /**
     * Assigns every final field inside one try. Catching Throwable and throwing the value of
     * rethrowUnchecked rethrows the very same exception while letting the compiler see that the
     * catch block never completes normally.
     */
    public WritingService() {
        try {
            minutes = new TimeTracker();
            minutes.sessionKey = "";
            minutes.pendingMinute = -1L;
            announcements = new AnnouncementQueue(new ServiceHolder(this));
            voiceStatus = "שליטה קולית כבויה";
            lastHeard = "";
            notice = "";
            voicePhase = "off";
            voiceOutcome = "";
            voiceFeedback = "";
            voiceControl = new RecitationController();
            // Voice control starts enabled here; loadState later overwrites the flag from the
            // voiceEnabled setting.
            voiceControl.enabled = true;
            voiceControl.lastTime = -10000L;
            voiceControl.pendingCommand = "";
            voiceControl.sessionKey = "";
            // Maps a raw line index to the index shown on screen.
            voiceControl.indexMapper = index -> shown(index);
            scroll = new PageIndex();
            scrollCatalogue = new JSONArray();
            announcedLine = "";
            sanctify = new SessionProgress();
            sanctify.label = "";
            sanctify.previousLabel = "";
            license = new LicenseVerifier();
            licenseStore = new JSONObject();
            enrollSlot = -1;
            ticker = new PollTask(this, 2);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Changes whenever a row closes, the program changes or its line start moves, which gives the
     * minute tracker a new key. For id abc with 3 closed rows and lineStart 12 the key is
     * abc:3:12.
     */
    private String minuteKey() { return core.id + ":" + core.rows.size() + ":" + core.lineStart; }

    /**
     * Runs one screen action by name under the service lock. Most cases break into the shared tail
     * that calls updatePower, bumps revision and saves; settings and a few refusals return early
     * and skip that tail, and unknown names only get the tail.
     */
    public synchronized void command(String name, JSONObject payload) {
        // t is the monotonic clock used for durations and wallMs the wall clock used for stored
        // timestamps; cases pass both so rows keep both kinds of time.
        long t = now();
        long wallMs = System.currentTimeMillis();
        List<String> verbs = Arrays.asList(
                "line", "pause", "resume", "finish", "undo", "new",
                "start", "reopenProgram", "openVoice", "testVoice", "voice",
                "restartVoice", "beginRowEdit", "reviewRowEdit", "retryRowEdit",
                "cancelRowEdit", "saveRowEdit", "switchProject");
        // A pending spoken confirmation is dropped before any of these verbs runs, so it cannot be
        // confirmed later against a changed program.
        if (verbs.contains(name)) voiceControl.resetConfirmation();
        // Once a row edit is staged, core holds the staged row; the timing verbs are refused with
        // a notice and the method returns without updatePower or a save.
        if (rowRevision != null && rowRevision.ready && (name.equals("line")
                || name.equals("pause") || name.equals("resume") || name.equals("finish")
                || name.equals("undo"))) {
            note("התוספת ממתינה לבדיקה ולשמירה.");
            return;
        }
        // Any timing verb cancels a running microphone test first.
        if (voice != null && (name.equals("line") || name.equals("pause")
                || name.equals("resume") || name.equals("finish") || name.equals("undo"))) {
            voice.cancelTest();
        }

        // Every exception raised in the switch, including the JSONExceptions thrown on purpose for
        // missing or duplicated programs, ends as one generic failure notice. Changes made before
        // the throw are kept, and the tail still saves them.
        try {
            switch (name) {
                case "settings":
                    // An invalid spoken phrase is removed from the payload, so the merge below
                    // keeps the previous phrase; a valid one is stored in normalized form.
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
                    // Keys absent from the payload keep their old values, while payload values
                    // replace whole entries, nested objects included.
                    Iterator<String> keys = payload.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        settings.put(key, payload.get(key));
                    }
                    // The break deadline is recomputed from the written total so far on every
                    // settings change, whether or not the break setting itself changed.
                    breaks.setMinutes(settings.optInt("breakEveryMinutes", 0), core.totalAt(t));
                    // Turning encouragement off drops any praise card at once.
                    if (!settings.optBoolean("encouragement", true)) {
                        recordEvent = null;
                    }
                    // dayStartMinutes is clamped into one day, 0 to 1439: a payload of 1500
                    // becomes 1439 and -5 becomes 0. Settings and the ledger both get the clamped
                    // value before the records are rebuilt.
                    if (payload.has("dayStartMinutes")) {
                        settings.put("dayStartMinutes",
                                Math.max(0, Math.min(1439, payload.optInt("dayStartMinutes", 0))));
                        if (records != null) records.dayStartMinutes =
                                Math.max(0, Math.min(1439, settings.optInt("dayStartMinutes", 0)));
                        rebaseRecords();
                    }
                    // Any change to which cues sound empties the queue, so no clip keeps playing
                    // under the old choice.
                    if (payload.has("alert") || payload.has("encouragement") || payload.has("spokenPraise")) {
                        announcements.reset();
                    }
                    if (payload.has("volume")) announcements.setVolume(settings.optInt("volume", 80));
                    if (payload.has("headsetMic") && voice != null) {
                        voice.headsetMic(settings.optBoolean("headsetMic", true));
                    }
                    // A bell that is now disabled is silenced; an enabled bell already ringing
                    // takes the new volume.
                    if (!minuteBellEnabled()) {
                        stopMinuteBell();
                    } else if (minuteBellPlayer != null) {
                        minuteBellPlayer.setVolume(minuteBellVolume(), minuteBellVolume());
                    }
                    // A change to the bell or to overall sound restarts minute tracking from the
                    // current unpaid time under the current key.
                    if (payload.has("minuteBell") || payload.has("minuteBellVolume")
                            || payload.has("volume") || payload.has("alert")) {
                        String bellKey = minuteKey();
                        minutes.reset(core.unpaidAt(t), bellKey);
                    }
                    // stamFont keeps only two values: sefarad when that exact word is sent,
                    // ashkenaz for anything else.
                    if (payload.has("stamFont")) {
                        settings.put("stamFont",
                                "sefarad".equals(payload.optString("stamFont", ""))
                                        ? "sefarad" : "ashkenaz");
                    }
                    // Toggling sanctify confirmation re-derives whether declarations are required,
                    // forgets the announced line and rebuilds the holy-line card without sound.
                    if (payload.has("sanctifyConfirm")) {
                        sanctify.active = sanctifyRequired();
                        announcedLine = "";
                        sanctifyEvent = null;
                        lineCue(false);
                    }
                    // Voice preferences are pushed to the classifier and the engine, then
                    // listening is re-decided under the new settings.
                    applyVoicePrefs();
                    if (voice != null) voice.sensitivity(settings.optInt("sensitivity", 65));
                    syncVoice();
                    revision++;
                    persist();
                    // Returning here skips the common tail: settings bumps revision and saves
                    // itself, and never calls updatePower.
                    return;
                case "restorePurchases":
                    // Only makes the screen redraw; no purchase state is kept in this class.
                    revision++;
                    break;

                // The normalized code is stored and written to the "fendano" preferences only when
                // the check is active. Any other status leaves the saved code untouched. apply()
                // writes asynchronously.
                case "activateLicense": {
                    // The code is normalized first, so the string that is checked is the same one
                    // that gets saved.
                    String attempt = LicenseVerifier.normalizeKey(payload.optString("code", ""));
                    LicenseCheck check = license.check(wallMs, attempt);
                    if (check.status.equals("active")) {
                        try { licenseStore.put("code", attempt); } catch (JSONException ignored) { }
                        getSharedPreferences("fendano", MODE_PRIVATE).edit()
                                .putString("license", licenseStore.toString()).apply();
                        // The notice is built from the plan: lifetime, trial with its end date, or
                        // yearly or monthly with the end date; any other paid plan name gets no
                        // plan word.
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
                    // Only the code is removed; firstSeen and maxWall stay in the store, so
                    // entitlement() keeps counting the free trial from the same first day.
                    licenseStore.remove("code");
                    getSharedPreferences("fendano", MODE_PRIVATE).edit()
                            .putString("license", licenseStore.toString()).apply();
                    revision++;
                    note("הקוד הוסר מהמכשיר.");
                    break;

                case "start":
                    // Refused silently while a program, a countdown or a staged restore exists;
                    // returning here also skips the save tail.
                    if (hasSession() || countdown.isArmed() || pendingRestore != null) return;
                    // Expired, locked and clock statuses block writing; any other status lets it
                    // start.
                    String writeBlock = entitlement(wallMs).optString("status", "");
                    if (writeBlock.equals("expired")
                            || writeBlock.equals("locked")
                            || writeBlock.equals("clock")) {
                        note("המנוי הסתיים — ראה «המנוי שלי» בהעדפות.");
                        return;
                    }
                    // An archived selected project blocks the start; an empty or unknown id starts
                    // a program with no project.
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
                        // The plan carries a normalized copy of the project without its pageMarks,
                        // so the program stores the project but not its page grid.
                        JSONObject strippedProject = JournalCodec.normalizeProject(selectedProject);
                        strippedProject.remove("pageMarks");
                        projectValue = strippedProject;
                    }
                    payload.put("project", projectValue);
                    // continueAfterLast may move page and startLine to where the journal last
                    // stopped, and may also move the saved plan.
                    continueAfterLast(payload);
                    // A parked draft of the selected project must be resumed before a new program
                    // can start for it.
                    if (hasProjectDraft(settings.optString("selectedProjectId", ""))) {
                        note("יש לחזור לתוכנית המושהית של הפרויקט לפני התחלת תוכנית נוספת.");
                        break;
                    }
                    announcements.reset();
                    diagnostic = false;
                    voiceControl.suspended = false;
                    if (voice != null) voice.cancelTest();
                    clearVoiceFeedback();
                    // With the countdown on, which is the default, a detached copy of the plan is
                    // parked and tick or skipCountdown starts it later; without it, writing begins
                    // at this press.
                    if (payload.optBoolean("countdownEnabled", true)) {
                        pendingPlan = new JSONObject(payload.toString());
                        // The countdown sound is prepared before the countdown is armed; if
                        // starting it fails, only the sound is dropped and the countdown still
                        // runs.
                        prepareCountdownAudio();
                        countdown.arm(now());
                        if (countdownPlayer != null) {
                            try {
                                countdownPlayer.start();
                            } catch (Exception error) {
                                stopCountdownAudio();
                            }
                        }
                        // The service enters the foreground for the countdown without the
                        // microphone type, and syncVoice re-decides listening now that an armed
                        // countdown counts as engaged.
                        promote(false);
                        syncVoice();
                        note("10 שניות הכנה; בסיום הצפצוף הארוך מתחילים");
                    } else {
                        beginWriting(payload, t, wallMs);
                        // The good-luck cue is queued with the pending miss clip, if any, and the
                        // first line's sanctify reminder.
                        play("goodluck", true, null, cues(lineCue(true)));
                    }
                    break;

                case "skipCountdown":
                    // Acts only while a countdown runs and no program exists; the parked plan
                    // starts at this press's times instead of waiting for the expiry.
                    if (countdown.isArmed() && !hasSession()) {
                        JSONObject skipped = pendingPlan;
                        countdown.armed = false;
                        countdown.expiry = 0;
                        pendingPlan = null;
                        stopCountdownAudio();
                        // A countdown armed without a parked plan only re-decides listening.
                        if (skipped != null) {
                            beginWriting(skipped, t, wallMs);
                            play("goodluck", true, null, cues(lineCue(true)));
                        } else {
                            syncVoice();
                        }
                    }
                    break;

                case "cancelStart":
                    // Clears the countdown and parked plan whether or not one was armed.
                    countdown.armed = false;
                    countdown.expiry = 0;
                    pendingPlan = null;
                    stopCountdownAudio();
                    syncVoice();
                    note("הספירה בוטלה. אפשר להתחיל כשתהיה מוכן");
                    break;

                case "line":
                    // During a row edit, line stops the measurement and stages the edit so it can
                    // be saved or measured again.
                    if (rowRevision != null) {
                        stageRowEdit(t, wallMs);
                        break;
                    }
                    // Paced rows whose interval already ran out are closed first; if any were,
                    // this press is handled as those rows and closes no further row.
                    int settled = core.settlePaced(t, wallMs);
                    if (settled > 0) {
                        timerCrossed(settled);
                        break;
                    }
                    // tryAdvance returns false when the row cannot close now, and then nothing
                    // else changes.
                    if (!core.tryAdvance(t, wallMs)) break;
                    // The new row gets its own minute tracking, then the ledger is asked whether
                    // the closed row set a personal best.
                    resetRowMinute(t);
                    String lineRecord = checkRecords();
                    revision++;
                    // The closed row may have finished the program; the sanctify card is then
                    // cleared without sound and ended() moves the program into the journal.
                    if (core.finished) {
                        lineCue(false);
                        ended(lineRecord);
                        break;
                    }
                    // When spoken praise applies, the record clip replaces the marked sound; the
                    // pending miss clip and the next line's reminder follow it.
                    play("marked", lineRecord, cues(lineCue(true)));
                    note(lineNote());
                    // A break reminder is only raised at a row boundary, after the row is saved.
                    checkBreak();
                    break;

                case "pause":
                    // Settling first can close paced rows or even finish the program; in that case
                    // the pause becomes the end of the program.
                    core.settlePaced(t, wallMs);
                    String pauseRecord = checkRecords();
                    if (core.finished) {
                        ended(pauseRecord);
                        break;
                    }
                    core.pause(t);
                    // Observing with the running flag false stops minute tracking for this row,
                    // and any bell that is ringing is cut.
                    minutes.observe(minuteKey(), core.unpaidAt(t), false,
                            false, false);
                    stopMinuteBell();
                    long total = core.totalAt(t);
                    // With breaks on, the pause opens a break window measured from the written
                    // total.
                    if (breaks.durationMillis > 0) breaks.start(total);
                    if (pauseRecord != null) play("praise", pauseRecord);
                    note("הזמן בהפסקה לא נספר");
                    break;

                case "resume":
                    // Resume needs an unfinished program with an id; core.begin starts its clock
                    // again at t.
                    if (core.id.isEmpty() || core.finished) break;
                    core.begin(t, wallMs);
                    promote(false);
                    syncVoice();
                    note("ממשיכים בכתיבה");
                    break;

                case "finish":
                    if (rowRevision != null) {
                        stageRowEdit(t, wallMs);
                        break;
                    }
                    // Finish settles paced rows and checks records before stopping, so rows closed
                    // by the timer are part of what ended() saves.
                    if (!core.id.isEmpty() && !core.finished) {
                        core.settlePaced(t, wallMs);
                        String finishRecord = checkRecords();
                        core.stopManually(t, wallMs);
                        ended(finishRecord);
                    }
                    break;

                case "undo":
                    // Undo is ignored while a row edit is open.
                    if (rowRevision != null) break;
                    // In paced mode only a row closed by voice or tap can be undone: with 3 closed
                    // rows where row index 2 was closed by the timer, the press is refused, and
                    // with no rows it is refused too.
                    if (core.mode.equals("paced")
                            && (core.rows.size() <= 0
                            || !core.isFreeAt(core.rows.size() - 1))) {
                        note("בקצב קבוע אפשר לבטל רק שורה שנסגרה בקול או בלחיצה, לא שורה שפקעה בטיימר.");
                        break;
                    }
                    // After a successful undo, minute tracking, records and the sanctify watch all
                    // move back to the reopened row.
                    if (core.undo(t)) {
                        resetRowMinute(t);
                        rebaseRecords();
                        announcedLine = "";
                        lineCue(false);
                        note("הסימון בוטל; הזמן חזר לשורה הנוכחית");
                    }
                    break;

                case "new":
                    // Only a finished program can be cleared; ended() has already put it in the
                    // journal, so this just empties the live slot and its cues and cards.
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
                    // Rows written without the timer are turned into one or more journal programs
                    // by JournalCodec, given the scroll index, the range, the total time, the
                    // close time, the project and one new random id.
                    String fromPage = payload.optString("fromPage", "");
                    String toPage = payload.optString("toPage", "");
                    int fromLine = payload.optInt("fromLine", 1);
                    int toLine = payload.optInt("toLine", 1);
                    // A positive endedAt is accepted when it is no more than one minute ahead of
                    // the wall clock; otherwise now is used. With wallMs 1,000,000 an endedAt of
                    // 1,090,000 falls back to 1,000,000, while 1,050,000 is kept.
                    long entry = payload.optLong("endedAt", 0);
                    long closedAt = entry > 0 && entry <= wallMs + 60_000
                            ? entry : wallMs;
                    JSONArray entered;
                    int totalRows = 0;
                    // totalMs is floored at 0, and the project is stored normalized without its
                    // page marks, as in start.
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
                        entered = JournalCodec.buildEnteredPrograms(scroll, fromPage,
                                fromLine, toPage, toLine,
                                Math.max(0, payload.optLong("totalMs", 0)), closedAt,
                                projectJson,
                                payload.optString("label", ""), UUID.randomUUID().toString());
                        // Each built program is appended to the journal and its rows are counted
                        // for the notice.
                        for (int newIndex = 0; newIndex < entered.length(); newIndex++) {
                            history.put(entered.getJSONObject(newIndex));
                            totalRows += entered.getJSONObject(newIndex)
                                    .getJSONArray("rows").length();
                        }
                    } catch (AppException problem) {
                        // The reason carried by the exception is shown as the notice, and nothing
                        // is appended.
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
                    // Entered rows change the totals, so the record ledger is rebuilt from the
                    // journal.
                    rebaseRecords();
                    note("נרשמו ביומן " + totalRows + " שורות שנכתבו בלי הטיימר.");
                    break;
                }

                case "reopenProgram":
                    // Reopening is blocked during a countdown or while a restore is staged.
                    if (countdown.isArmed() || pendingRestore != null) break;
                    if (isEntered(payload.optString("id"))) {
                        note("דיווח על כתיבה אינו נפתח מחדש. אפשר להוסיף דיווח נוסף.");
                        break;
                    }
                    // completeProgram gives the program as a live state plus the journal without
                    // it; neither is applied until the draft check below passes.
                    ProgramResult reopened = ProgramResult.completeProgram(
                            core, payload.optString("id"), history);
                    if (voice != null) {
                        voice.stop();
                        voice.cancelTest();
                    }
                    // The project id is read by turning the reopened state back into JSON.
                    String reopenedProject = JournalCodec.projectIdOf(
                            JournalCodec.programToJson(reopened.state, 0L));
                    if (hasProjectDraft(reopenedProject)) {
                        note("יש לסיים קודם את התוכנית המושהית של הפרויקט.");
                        break;
                    }
                    // From here the reopened program replaces core and leaves the journal, and its
                    // context, records, minute tracking, sanctify cards and voice state are
                    // rebuilt around it.
                    core = reopened.state;
                    history = reopened.remaining;
                    settings.put("selectedProjectId", reopenedProject);
                    rebaseRecords();
                    resetRowMinute(t);
                    announcedLine = "";
                    sanctifyEvent = null; sanctifyMissEvent = null; sanctifyMissClip = null;
                    lineCue(false);
                    writingContext = SensorLog.fromJson(reopened.context, core.baseCount);
                    diagnostic = false;
                    voiceControl.suspended = false;
                    clearVoiceFeedback();
                    // The break timer counts from the time the program had already written, its
                    // baseCount.
                    breaks.setMinutes(settings.optInt("breakEveryMinutes", 0),
                            core.baseCount);
                    breaks.start(core.baseCount);
                    // core.begin starts the clock again at t, then the service re-enters the
                    // foreground and re-decides listening.
                    core.begin(t, wallMs);
                    promote(false);
                    syncVoice();
                    note("ממשיכים באותה תוכנית. הזמן שבין הסיום להמשך אינו נספר.");
                    break;

                case "previewLine":
                    String pagePreview = payload.optString("page", "");
                    // line is clamped to 1..1000: 0 becomes 1 and 1200 becomes 1000.
                    int linePreview = Math.max(1, Math.min(1000, payload.optInt("line", 1)));
                    try {
                        if (pagePreview.isEmpty()) {
                            previewLine = null;
                        } else {
                            // A throwaway meter carries page and line into lineDetails; any
                            // failure just clears the preview.
                            PacedMeter probe = new PacedMeter();
                            probe.page = pagePreview;
                            probe.startLine = Math.max(1, linePreview);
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
                    // Row edits need no open program, no countdown and no staged restore;
                    // otherwise the command is ignored.
                    if (hasSession() || countdown.isArmed() || pendingRestore != null) {
                        break;
                    }
                    JSONObject source = null;
                    int matches = 0;
                    // Exactly one journal entry must carry the id; zero or several matches throw
                    // and end in the generic failure notice.
                    for (int historyIndex = 0; historyIndex < history.length(); historyIndex++) {
                        JSONObject candidate = history.getJSONObject(historyIndex);
                        if (candidate.optString("id")
                                .equals(payload.optString("id")))  {
                            source = candidate;
                            matches++;
                        }
                    }
                    if (matches != 1) {
                        throw new JSONException("program missing");
                    }
                    // Entered rows have no measured time to continue, so they cannot be extended
                    // this way.
                    if ("entered".equals(source.optString("mode"))) {
                        note("בדיווח על כתיבה אין זמן מדוד להשלים.");
                        break;
                    }
                    // rowIndex is required, since getInt throws when it is absent; kind defaults
                    // to writing.
                    rowRevision = new RowEdit(payload.getInt("rowIndex"),
                            payload.optString("kind", "writing"), source);
                    // startRowEdit swaps core for a temporary one-row meter and starts timing it.
                    startRowEdit(t, wallMs);
                    break;
                }

                case "reviewRowEdit":
                    // Stages the edit only while it is still measuring; a staged edit is left
                    // alone.
                    if (rowRevision != null && !rowRevision.ready) {
                        stageRowEdit(t, wallMs);
                    }
                    break;

                case "retryRowEdit":
                    // Retry throws away the staged measurement and starts timing the same row
                    // again.
                    if (rowRevision != null) startRowEdit(t, wallMs);
                    break;

                case "cancelRowEdit":
                    // Cancelling reloads the saved source program into core and leaves the journal
                    // as it was.
                    if (rowRevision == null) break;
                    JSONObject original = rowRevision.original;
                    rowRevision = null;
                    restoreEditedProgram(original);
                    note("התוספת בוטלה. התוכנית המקורית נשמרה ללא שינוי.");
                    break;

                case "saveRowEdit":
                    // Saving needs a staged edit: the updated journal and the edited program are
                    // both built before rowRevision is cleared, since both builders read the edit
                    // and core.
                    if (rowRevision != null && rowRevision.ready) {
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
                    // Enabling without microphone permission turns voice off and shows the
                    // permission status instead.
                    if (payload.optBoolean("enabled", false) && !microphoneAllowed()) {
                        micDenied();
                        break;
                    }
                    voiceControl.enabled = payload.optBoolean("enabled", false);
                    settings.put("voiceEnabled", voiceControl.enabled);
                    diagnostic = false;
                    if (voice != null) voice.cancelTest();
                    // Whether sanctify declarations are required follows voice being on, so it is
                    // re-derived and the holy-line card rebuilt without sound.
                    clearVoiceFeedback(); sanctify.active = sanctifyRequired(); announcedLine = ""; sanctifyEvent = null; lineCue(false);
                    syncVoice();
                    break;

                case "restartVoice":
                    // Stops the engine and clears its feedback; syncVoice then starts it again if
                    // listening is still wanted.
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
                    // Suspended mode lets the engine listen outside a session while the voice
                    // panel is open.
                    voiceControl.suspended = true;
                    syncVoice();
                    break;

                case "testVoice":
                    if (!microphoneAllowed()) {
                        micDenied();
                        break;
                    }
                    // A test turns voice on in suspended mode and starts the engine test only if
                    // syncVoice actually began listening.
                    voiceControl.enabled = true;
                    voiceControl.suspended = true;
                    settings.put("voiceEnabled", true);
                    diagnostic = true;
                    clearVoiceFeedback();
                    sanctify.active = sanctifyRequired();
                    syncVoice();
                    if (voiceWanted && voice != null) voice.test();
                    break;

                case "enrollSanctify":
                    if (!microphoneAllowed()) {
                        micDenied();
                        break;
                    }
                    // Slots 0 to 4 are accepted, and the prompt numbers them 1 to 5; an
                    // out-of-range slot is ignored.
                    int enrollTarget = payload.optInt("slot", -1);
                    if (enrollTarget >= 0 && enrollTarget < 5) {
                        voiceControl.enabled = true;
                        voiceControl.suspended = true;
                        settings.put("voiceEnabled", true);
                        diagnostic = false;
                        clearVoiceFeedback();
                        // With enrollSlot set, the next recognized text is routed by recognized()
                        // to enrolled() instead of command handling.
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
                    // Slot -2 blanks every template and a valid index blanks one; blanking keeps
                    // the list five long, so the other slots keep their numbers.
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
                    // Plays the line cue with always set, so it sounds even when the alert setting
                    // is silent, as long as the volume is above 0.
                    play("line", true);
                    break;

                case "testMinuteBell":
                    // The bell test waits while an announcement is queued or a countdown is
                    // running.
                    if (announcements.hasRemaining() || countdown.isArmed()) {
                        note("הודעה מתנגנת כעת. נסה את הפעמון בעוד רגע.");
                    } else {
                        playMinuteBell(true);
                    }
                    break;

                case "removeAudio":
                    // Without the custom file, playAnnouncementOutput plays the bundled line clip
                    // again.
                    new File(getFilesDir(), "custom-line.m4a").delete();
                    revision++;
                    break;

                case "audioChanged":
                    revision++;
                    note("ההקלטה האישית נשמרה");
                    break;

                case "resetRecord":
                    // While a row edit is open the ledger is given an empty meter, so the
                    // temporary row is not counted.
                    if (records != null) {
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
                        // completeKind returns false when there is no record of that kind to
                        // withdraw, which chooses the notice.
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
                    // Moves the next break reminder ten minutes of writing past the current total.
                    breaks.restartTenMinutes(core.totalAt(t));
                    note("תזכורת נוספת בסיום שורה, אחרי עוד 10 דקות כתיבה");
                    break;

                case "markPages":
                    // id and from are required and to defaults to from, so a single page can be
                    // marked; an empty mark removes the manual mark.
                    String markedProject = payload.getString("id");
                    String markValue = payload.optString("mark", "");
                    int firstMarked = payload.getInt("from");
                    projects = JournalCodec.markPages(projects, markedProject,
                            firstMarked, payload.optInt("to", firstMarked), markValue);
                    note(markValue.isEmpty()
                            ? "הסימון הידני הוסר. המשבצת מחושבת שוב לפי הכתיבה."
                            : "הסימון נשמר בלוח העמודים.");
                    break;

                case "markMistake":
                    // mistake defaults to true, so a payload without it marks the row instead of
                    // clearing it.
                    boolean mistake = payload.optBoolean("mistake", true);
                    String mistakeNote = JournalCodec.normalizeNote(payload.optString("note", ""));
                    String markedProgram = payload.optString("id", "");
                    // Live path: it applies while a session runs, no row edit is open, and the id
                    // is empty or names the live program. Without rowIndex it marks the current
                    // open row, at index rows.size().
                    if (hasSession() && rowRevision == null && (markedProgram.isEmpty()
                            || markedProgram.equals(core.id))) {
                        int live = payload.has("rowIndex")
                                ? payload.optInt("rowIndex", core.rows.size())
                                : core.rows.size();
                        // markMistake returns false for an index outside the live program, and
                        // nothing is marked.
                        if (!core.markMistake(live, mistake, mistakeNote)) {
                            note("השורה אינה בתוכנית הפעילה.");
                            break;
                        }
                        note(mistakeMessage(shown(core.startLine + live), mistake, mistakeNote));
                        break;
                    }
                    // Saved programs can only be marked when no measurement, row edit or countdown
                    // is open.
                    if (hasSession() || rowRevision != null || countdown.isArmed()) {
                        note("יש לסיים את המדידה לפני סימון טעות בתוכנית שמורה.");
                        break;
                    }
                    // An empty id falls back to the finished program still held in core; with
                    // none, the command fails.
                    if (markedProgram.isEmpty()) markedProgram = core.id;
                    if (markedProgram.isEmpty()) throw new JSONException("program missing");
                    int moteRow = payload.getInt("rowIndex");
                    JSONArray marked = new JSONArray();
                    int markedCount = 0;
                    JSONObject changedProgram = null;
                    // The journal is rebuilt with the one matching program replaced; no match or
                    // more than one throws before history is assigned.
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
                    // If core shows that program, it is reloaded so the live state carries the new
                    // mark.
                    if (core.id.equals(markedProgram)) restoreEditedProgram(changedProgram);
                    note(mistakeMessage(changedProgram.optInt("startLine", 1) + moteRow, mistake, mistakeNote));
                    break;

                case "markPartial":
                    if (!hasSession()) {
                        note("אין תוכנית פעילה לסימון שורה.");
                        break;
                    }
                    // Without a partial flag the current setting is toggled.
                    boolean partial = payload.optBoolean("partial", !core.currentPartial);
                    core.currentPartial = partial;
                    note(partial
                            ? "השורה סומנה כשורה לא מלאה. זמנה לא ייכנס לשיא המהירות."
                            : "הסימון הוסר. השורה תיחשב שורה מלאה.");
                    break;

                case "deleteProject":
                    // An unknown project fails; a project whose session is running or whose draft
                    // is parked is refused with a notice.
                    String deletedProject = payload.getString("id");
                    if (JournalCodec.findProjectById(projects, deletedProject) == null) throw new JSONException("project missing");
                    if ((deletedProject.equals(JournalCodec.projectIdOf(coreJSON()))
                            && hasSession()) || hasProjectDraft(deletedProject)) {
                        note("יש לסיים את התוכנית של הפרויקט לפני מחיקתו.");
                        break;
                    }
                    if (countdown.isArmed() || rowRevision != null || pendingRestore != null) {
                        note("יש לסגור את הספירה, התוספת או השחזור לפני מחיקת פרויקט.");
                        break;
                    }
                    // detachProject removes the project and unlinks its programs; detached counts
                    // the programs that stay in the journal without a project.
                    JSONObject deleted = JournalCodec.detachProject(projects, history, deletedProject);
                    projects = deleted.getJSONArray("projects");
                    history = deleted.getJSONArray("history");
                    if (deletedProject.equals(settings.optString("selectedProjectId"))) settings.put("selectedProjectId", "");
                    // If core holds a finished program from the journal, it is reloaded so it no
                    // longer points at the deleted project.
                    for (int progressIndex = 0; progressIndex < history.length();
                            progressIndex++) {
                        JSONObject orphan = history.getJSONObject(progressIndex);
                        if (orphan.optString("id").equals(core.id) && !hasSession()) {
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
                    // Only archiving is guarded by the session and draft checks; bringing a
                    // project back is always allowed.
                    if (payload.optBoolean("archived") && (
                            (archivedProject.equals(JournalCodec.projectIdOf(coreJSON()))
                                    && hasSession()) || hasProjectDraft(archivedProject))) {
                        note("יש לסיים את התוכנית של הפרויקט לפני העברה לארכיון.");
                        break;
                    }
                    // The stored project is copied before its flag changes, and upsertProject
                    // swaps the copy into a new array instead of editing the entry in place.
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
                    // A new project gets a random id; an existing one keeps its page marks when
                    // the payload leaves them out.
                    JSONObject savedProject = new JSONObject(payload.toString());
                    if (savedProject.optString("id").isEmpty()) {
                        savedProject.put("id", UUID.randomUUID().toString());
                    }
                    JSONObject existingDraft = JournalCodec.findProjectById(
                            projects, savedProject.optString("id"));
                    if (existingDraft != null && !savedProject.has("pageMarks")
                            && existingDraft.has("pageMarks")) {
                        savedProject.put("pageMarks",
                                existingDraft.getJSONObject("pageMarks"));
                    }
                    projects = JournalCodec.upsertProject(projects, savedProject);
                    note("הפרויקט נשמר. התמחור החדש יחול על תוכניות חדשות.");
                    break;

                case "assignProject":
                    // Silently ignored while timing, editing or counting down.
                    if (hasSession() || rowRevision != null || countdown.isArmed()) {
                        break;
                    }
                    String assignedProgram = payload.getString("id");
                    String assignedProject = payload.optString("projectId", "");
                    JSONObject targetProject = JournalCodec.findProjectById(projects, assignedProject);
                    // An empty projectId unlinks the program; a missing or archived project
                    // throws.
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
                            // The matching program is copied and linked to a normalized project
                            // without its page marks; the other programs are kept as they are.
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
                    // history is only assigned after a program with the id was found.
                    if (linkedProgram == null) throw new JSONException("program missing");
                    history = linked;
                    if (core.id.equals(assignedProgram)) restoreEditedProgram(linkedProgram);
                    note("התוכנית שויכה לפרויקט. הפדיון חושב לפי התמחור שנבחר.");
                    break;

                case "switchProject":
                    // Switching is blocked while a countdown, row edit or staged restore is open.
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
                    // Switching to the project of the running session does nothing.
                    if (hasSession() && switchedProject.equals(
                            JournalCodec.projectIdOf(coreJSON()))) break;
                    // The current program is paused before it is stored, so its draft holds closed
                    // timing.
                    core.pause(t);
                    // switchProjectDraft returns the new drafts array as first and, as second, the
                    // target project's parked program or null when it has none; both are cast back
                    // to those types.
                    Pair nextProject =
                            JournalCodec.switchProjectDraft(projectDrafts,
                                    coreJSON(), switchedProject);
                    if (voice != null) {
                        voice.stop();
                        voice.cancelTest();
                    }
                    stopMinuteBell();
                    announcements.reset();
                    projectDrafts = (JSONArray) nextProject.first;
                    JSONObject nextProgram = (JSONObject) nextProject.second;
                    // A null program leaves an empty meter and context; otherwise the draft
                    // becomes core and its context is restored against its baseCount.
                    core = nextProgram == null ? new PacedMeter()
                            : JournalCodec.programFromJson(nextProgram);
                    writingContext = nextProgram == null ? new SensorLog()
                            : SensorLog.fromJson(nextProgram.optJSONObject("context"),
                            core.baseCount);
                    settings.put("selectedProjectId", switchedProject);
                    diagnostic = false;
                    voiceControl.suspended = false;
                    clearVoiceFeedback();
                    resetRowMinute(t);
                    breaks.setMinutes(settings.optInt("breakEveryMinutes", 0),
                            core.baseCount);
                    breaks.start(core.baseCount);
                    rebaseRecords();
                    announcedLine = ""; sanctifyEvent = null; sanctifyMissEvent = null; sanctifyMissClip = null; lineCue(false);
                    syncVoice();
                    // followProject points the plan at where the project should continue and
                    // returns a label for the notice, or an empty string when no point is found.
                    String projectName = followProject(switchedProject);
                    note(hasSession()
                            ? "התוכנית נטענה בהשהיה. לחץ על ממשיכים לכתוב."
                            : projectName.isEmpty()
                            ? "הפרויקט נבחר. אפשר להתחיל תוכנית חדשה."
                            : "הפרויקט נבחר. ממשיכים מ" + projectName + ".");
                    break;

                case "sensorDiscover":
                    // Each sensor command posts a SensorActionTask with its own numeric code to
                    // the monitor's main-thread runner; before the monitor exists, the command
                    // does nothing.
                    if (sensor != null) sensor.runOnMain(new SensorActionTask(sensor, 1));
                    break;
                case "sensorSelect":
                    if (sensor != null) sensor.setAddress(payload.optString("device", ""));
                    // A running session is re-promoted so its foreground type can include the
                    // connected-device flag for the newly chosen address.
                    if (foreground && core.active) promote(voiceWanted);
                    break;
                case "sensorForget":
                    if (sensor != null) sensor.runOnMain(new SensorActionTask(sensor, 2));
                    break;
                case "sensorRetry":
                    if (sensor != null) sensor.runOnMain(new SensorActionTask(sensor, 4));
                    break;
                case "sensorStopDiscovery":
                    if (sensor != null) sensor.runOnMain(new SensorActionTask(sensor, 3));
                    break;

                case "deleteRow":
                    // Saved rows can only be deleted when no measurement, row edit or countdown is
                    // open.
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
                            // rowIndex is required; removeRow returns the updated program, which
                            // replaces the stored one.
                            result = JournalCodec.removeRow(program, payload.getInt("rowIndex"));
                            edited.put(result);
                            matched++;
                        } else {
                            edited.put(program);
                        }
                    }
                    if (matched != 1) throw new JSONException("program missing or duplicated");
                    history = edited;
                    // If core holds that program it is reloaded, which also rebuilds the records;
                    // otherwise only the records are rebuilt.
                    if (core.id.equals(editedId)) restoreEditedProgram(result); else rebaseRecords();
                    note("השורה נמחקה. הזמנים, הכמות והשיאים חושבו מחדש.");
                    break;

                case "deleteProgram":
                    String deletedId = payload.optString("id", "");
                    // A program open in a row edit cannot be deleted until the edit closes.
                    if (rowRevision != null && rowRevision.original.optString("id").equals(deletedId)) { note("יש לסיים או לבטל את התוספת לפני מחיקת התוכנית."); break; }
                    if (deletedId.isEmpty()) break;
                    // A running program is refused; a finished one may be deleted even while core
                    // still shows it.
                    if (hasSession() && core.id.equals(deletedId)) { note("אפשר למחוק רק תוכנית שהושלמה"); break; }
                    JSONArray kept = new JSONArray();
                    boolean removed = false;
                    for (int programIndex = 0; programIndex < history.length(); programIndex++) {
                        // Entries that are not objects are kept as they are, and every entry with
                        // the id is removed.
                        JSONObject program = history.optJSONObject(programIndex);
                        if (program != null && program.optString("id").equals(deletedId)) removed = true;
                        else kept.put(history.get(programIndex));
                    }
                    if (removed) {
                        history = kept;
                        // If core still shows the deleted finished program, the live slot is
                        // emptied.
                        if (core.finished && core.id.equals(deletedId)) core = new PacedMeter();
                        rebaseRecords();
                        note("התוכנית נמחקה מהיומן");
                    } else note("התוכנית כבר אינה ביומן");
                    break;

                case "clearHistory":
                    String clearedMessage;
                    // Clearing waits until any row edit closes.
                    if (rowRevision != null) {
                        clearedMessage = "יש לסיים או לבטל את התוספת לפני ניקוי היומן.";
                    } else {
                        history = new JSONArray();
                        // A finished program in core is dropped along with the journal; a running
                        // one stays.
                        if (core.finished) core = new PacedMeter();
                        rebaseRecords();
                        clearedMessage = "היומן נוקה";
                    }
                    note(clearedMessage);
                    break;

                case "confirmRestore":
                    // Confirm does nothing without a staged restore.
                    if (pendingRestore == null) {
                        break;
                    }
                    if (hasSession() || countdown.isArmed()) {
                        note("אפשר לשחזר גיבוי לאחר סיום התוכנית הפעילה");
                        break;
                    }
                    JSONArray currentHistory = history;
                    // mergeHistory is given the drafts as well, and the number of restored
                    // programs is how much the journal grew: 10 entries becoming 13 reports 3.
                    JSONArray merged = JournalCodec.mergeHistory(currentHistory, projectDrafts, pendingRestore);
                    int restored = merged.length() - currentHistory.length();
                    projects = JournalCodec.mergeProjects(
                            projects,
                            pendingProjects == null ? new JSONArray() : pendingProjects);
                    this.history = merged;
                    rebaseRecords();
                    // Staging is cleared only after a successful merge; a throw above leaves it
                    // pending for another try.
                    pendingRestore = null;
                    pendingProjects = null;
                    restorePreview = null;
                    note("נוספו ליומן " + restored + " תוכניות מהגיבוי");
                    break;

                case "cancelRestore":
                    // Cancel clears staging whether or not a restore was staged.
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
        // Shared tail: power, wake lock and foreground state follow the change, then revision is
        // bumped and everything is saved.
        updatePower();
        revision++;
        persist();
    }

	/**
	 * Builds the ongoing notification, used by promote, by tick every 15 s and by checkBreak when
	 * a break falls due.
	 */
	private Notification notification() {
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent activity = PendingIntent.getActivity(this, 0, intent,
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		String headline;
		if (countdown.armed) {
			long now = now();
			// Seconds are rounded up: 2,001 ms left gives (2001 + 999) / 1000 = 3, and 0 ms or
			// less shows 0.
			int seconds = countdown.armed ? (int) Math.max(0L, (countdown.expiry - now + 999L) / 1000L) : 0;
			headline = "מתחילים בעוד " + seconds + " שניות";
		} else {
			// Outside a countdown the headline reflects writing, listening, or otherwise a break.
			headline = core.active ? "בכתיבה"
				: voiceWanted ? "המיקרופון פעיל"
				: "בהפסקה";
		}
		String progress;
		// With no program id, the text names the voice recognition test.
		if (core.id.isEmpty()) {
			progress = "בדיקת זיהוי קולי";
		} else {
			progress = "שורה " + shown(core.rows.size() + core.startLine) + " · " + core.rows.size()
				+ " הושלמו";
		}
		// A due break replaces the progress text, but only while a session runs.
		String text = breaks.pending && hasSession()
			? "זמן טוב להפסקה קצרה · " + core.rows.size() + " שורות הושלמו"
			: progress;
		Notification.Builder builder = new Notification.Builder(this, "writing")
			.setSmallIcon(getResources().getIdentifier("ic_notification", "drawable", getPackageName()))
			.setContentTitle("שורה · " + headline)
			.setContentText(text)
			.setContentIntent(activity)
			.setOngoing(true)
			.setOnlyAlertOnce(true);
		// Unfinished programs get one pause or resume button; it sends an intent with that action
		// back to this service, where onStartCommand handles it.
		if (!core.id.isEmpty() && !core.finished) {
			String action = core.active ? "pause" : "resume";
			PendingIntent service = PendingIntent.getService(this, 2,
				new Intent(this, WritingService.class).setAction(action),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(new Notification.Action.Builder(null,
				core.active ? "הפסקה" : "המשך", service).build());
		}
		return builder.build();
	}

	/**
	 * Handles text from the voice engine under the service lock. Results are dropped unless
	 * listening is wanted, the screen is visible or background voice is allowed, and no countdown
	 * runs outside suspended mode.
	 */
	final synchronized void recognized(String text, long heardAt, boolean isFinal, String detail, long voiceLatencyMs) {
		if (voiceWanted && (uiVisible || settings.optBoolean("voiceInBackground", false))
				&& (!countdown.armed || voiceControl.suspended)) {
			lastHeard = text.trim();
			voiceResultAt = System.currentTimeMillis();
			this.voiceLatencyMs = voiceLatencyMs;
			// Response time is the larger of the engine latency and the time since the words were
			// heard: latency 400 ms with words heard 650 ms ago gives 650. A latency of 0 or less
			// gives 0.
			voiceResponseMs = voiceLatencyMs > 0L ? Math.max(voiceLatencyMs, now() - heardAt) : 0L;
			diagnostic = false;
			// During enrollment the text becomes a sanctify template instead of a command.
			if (enrollSlot >= 0) {
				enrolled(text, detail);
				refreshUi();
				return;
			}
			// voiceControl classifies the text and may apply it to core; sanctify and mistake
			// kinds are then handled here because they need the tracking kept in this service.
			SanctifyReply result = voiceControl.handle(core, text, heardAt, now(), System.currentTimeMillis(), isFinal, detail);
			if (result.kind.equals("sanctify")) {
				result = heardSanctify(heardAt);
			} else if (result.kind.equals("mistake") || result.kind.equals("mistake_clear")) {
				result = heardMistake(text, result.kind.equals("mistake_clear"), heardAt);
			}
			applyVoiceResult(result);
			// The engine is told whether a confirmation is still pending for the current program.
			VoiceEngine voice = this.voice;
			if (voice != null) {
				voice.confirmation(!voiceControl.pendingForCurrent(core, now()).isEmpty());
			}
			refreshUi();
		}
	}

	/**
	 * Recomputes whether the engine should listen: voice on, a session, countdown or suspended
	 * mode, no staged row edit unless suspended, and a visible screen or background voice allowed.
	 */
	private void syncVoice() {
		voiceControl.listening = uiVisible;
		voiceControl.confirmable = settings.optBoolean("voiceInBackground", false);
		boolean engaged = hasSession() || countdown.armed;
		// When listening could be wanted but microphone permission is gone, voice is switched off
		// entirely.
		if (voiceControl.enabled && (engaged || voiceControl.suspended) && !microphoneAllowed()) {
			micDenied();
			return;
		}
		boolean listen = false;
		boolean engagedNow = hasSession() || countdown.armed;
		if (voiceControl.enabled && (engagedNow || voiceControl.suspended)) {
			RowEdit rowRevision = this.rowRevision;
			if ((rowRevision == null || !rowRevision.ready || voiceControl.suspended)
					&& (uiVisible || voiceControl.confirmable)) {
				listen = true;
			}
		}
		setVoice(listen);
		// Voice on but held back by a hidden screen shows a waiting status instead of the ready
		// status setVoice just set.
		if (!listen && voiceControl.enabled && !uiVisible && !voiceControl.confirmable) {
			voiceStatus = "ההאזנה ממתינה לחזרה לאפליקציה";
			voicePhase = "background";
		}
	}

	/**
	 * Periodic step under the service lock: ends a countdown, closes timed-out paced rows, rings
	 * the minute bell, saves while writing and refreshes the notification.
	 */
	final synchronized void tick() {
		VoiceEngine voice = this.voice;
		if (voice != null) {
			voice.confirmation(!voiceControl.pendingForCurrent(core, now()).isEmpty());
		}
		// Writing starts 600 ms after the countdown reaches zero.
		long startAt = countdown.expiry + 600L;
		long now = now();
		if (countdown.armed && now >= countdown.expiry + 600L) {
			countdown.armed = false;
			JSONObject plan = pendingPlan;
			pendingPlan = null;
			stopCountdownAudio();
			if (plan != null) {
				// The plan starts at startAt rather than now, and the wall start is shifted back
				// by the same lag: a tick at expiry plus 650 ms starts the program 50 ms in the
				// past on both clocks.
				beginWriting(plan, startAt, System.currentTimeMillis() - (now() - startAt));
				play("goodluck", true, null, cues(lineCue(true)));
				persist();
				updatePower();
			}
		}
		// Paced rows whose interval ran out are closed on each tick; timerCrossed ignores a count
		// of 0.
		timerCrossed(core.settlePaced(now(), System.currentTimeMillis()));
		boolean bellFree;
		// The bell may ring only with no announcement, bell or countdown sounding and, with voice
		// on, only while the engine is listening and reports it is ready for the bell.
		if (!announcements.hasRemaining() && minuteBellPlayer == null && !countdown.armed) {
			if (voiceWanted) {
				VoiceEngine engine = this.voice;
				bellFree = voicePhase.equals("listening") && engine != null && engine.readyForMinuteBell();
			} else {
				bellFree = true;
			}
		} else {
			bellFree = false;
		}
		// observe is told the program is running when it is active and unfinished, and a true
		// result means the bell is due for this row key.
		if (minutes.observe(minuteKey(), core.unpaidAt(now()), core.active && !core.finished,
				minuteBellEnabled(), bellFree)) {
			playMinuteBell(false);
		}
		// A running program is also saved by the tick, at most every 5 s, besides the saves after
		// each action.
		if (core.active && now() - lastSave > 5000L) {
			persist();
		}
		// The notification text is refreshed every 15 s while the service is in the foreground.
		if (foreground && now() - lastNotify > 15000L) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(FOREGROUND_ID, notification());
			lastNotify = now();
		}
	}

	/**
	 * Aligns power use with the state: the sensor stays awake while the screen shows or writing or
	 * a countdown runs, the wake lock is held while writing, listening or counting down, and
	 * without those the service leaves the foreground.
	 */
	final void updatePower() {
		BleSensorMonitor sensor = this.sensor;
		if (sensor != null) {
			boolean awake = uiVisible || core.active || countdown.armed;
			sensor.runOnMain(new SensorEnabledTask(sensor, awake));
		}
		boolean needed = core.active || voiceWanted || countdown.armed;
		if (needed && !wake.isHeld()) {
			wake.acquire();
		} else if (!needed && wake.isHeld()) {
			wake.release();
		}
		if (!needed && foreground) {
			stopForeground(STOP_FOREGROUND_REMOVE);
			foreground = false;
		}
	}

	/**
	 * Restore is only allowed with no open program and no countdown.
	 */
	public synchronized boolean canRestore() {
		return !hasSession() && !countdown.armed;
	}

	/**
	 * Called when the screen appears or disappears; a call with the same value as before does
	 * nothing.
	 */
	public synchronized void setUiVisible(boolean uiVisible) {
		if (this.uiVisible == uiVisible) {
			return;
		}
		this.uiVisible = uiVisible;
		// A visibility change drops a pending confirmation and any voice test, clears old feedback
		// when the screen returns, and re-decides listening and the sensor.
		voiceControl.resetConfirmation();
		if (uiVisible) {
			clearVoiceFeedback();
		}
		VoiceEngine voice = this.voice;
		if (voice != null) {
			voice.cancelTest();
		}
		diagnostic = false;
		syncVoice();
		BleSensorMonitor sensor = this.sensor;
		if (sensor != null) {
			boolean awake = uiVisible || core.active || countdown.armed;
			sensor.runOnMain(new SensorEnabledTask(sensor, awake));
		}
		// Leaving the screen saves at once.
		if (!uiVisible) {
			persist();
		}
	}

	/**
	 * Builds the whole screen model as one JSON string; an exception stops filling it, and
	 * whatever was put so far is returned.
	 */
	public synchronized String state() {
		JSONObject object = new JSONObject();
		try {
			JSONObject countdownState = new JSONObject().put("active", countdown.armed);
			long now = now();
			// Remaining countdown seconds round up, as in the notification.
			object.put("countdown", countdownState.put("remaining",
				countdown.armed ? (int) Math.max(0L, (countdown.expiry - now + 999L) / 1000L) : 0));
			object.put("projects", projects);
			object.put("projectDrafts", projectDrafts);
			// The live program goes through screenRecord, so its sensor samples are summarized
			// rather than sent whole.
			object.put("session", screenRecord(coreJSON()));
			object.put("settings", settings);
			object.put("history", journalForScreen());
			String command = voiceControl.pendingForCurrent(core, now());
			Object pendingFinish;
			if (command.isEmpty()) {
				pendingFinish = JSONObject.NULL;
			} else {
				pendingFinish = new JSONObject().put("command", command)
					.put("remaining", Math.max(0L, (999L - now()) / 1000L));
			}
			object.put("pendingFinish", pendingFinish);
			RowEdit rowRevision = this.rowRevision;
			object.put("rowEditor", rowRevision == null ? JSONObject.NULL : rowRevision.toEntryJson(core, now()));
			// A change of device time zone rebuilds the records before their summary is read.
			if (records != null && !records.zoneId.equals(TimeZone.getDefault().getID())) {
				rebaseRecords();
			}
			RecordLedger records = this.records;
			object.put("personalBests", records == null ? JSONObject.NULL : records.summary());
			BleSensorMonitor sensor = this.sensor;
			object.put("sensor", sensor == null ? new JSONObject() : sensor.getState());
			object.put("scroll", scrollCatalogue);
			object.put("position", position());
			object.put("plannedPosition", plannedPosition());
			object.put("previewLine", previewLine == null ? JSONObject.NULL : previewLine);
			object.put("sanctify", sanctifyEvent == null ? JSONObject.NULL : sanctifyEvent);
			// Expired miss and praise cards are filtered out here rather than cleared, so they
			// simply stop showing.
			object.put("sanctifyMiss",
				sanctifyMissEvent != null && now() < sanctifyMissExpiresAt ? sanctifyMissEvent : JSONObject.NULL);
			object.put("breakReminder", breakJSON());
			object.put("restorePreview", restorePreview == null ? JSONObject.NULL : restorePreview);
			object.put("dataRevision", dataRevision);
			object.put("voice", voiceWanted);
			object.put("diagnostic", diagnostic);
			object.put("voiceStatus", voiceStatus);
			object.put("lastHeard", lastHeard);
			object.put("enrollSlot", enrollSlot);
			object.put("voicePhase", voicePhase);
			object.put("micLevel", micLevel);
			object.put("voiceOutcome", voiceOutcome);
			object.put("voiceFeedback", voiceFeedback);
			object.put("voiceResultAt", voiceResultAt);
			object.put("voiceLatencyMs", voiceLatencyMs);
			object.put("voiceResponseMs", voiceResponseMs);
			object.put("notice", notice);
			object.put("noticeAt", noticeAt);
			object.put("revision", revision);
			object.put("recordPraise",
				recordEvent != null && now() < recordExpiresAt && settings.optBoolean("encouragement", true)
				? recordEvent : JSONObject.NULL);
			object.put("customAudio", new File(getFilesDir(), "custom-line.m4a").exists());
			// entitlement() may update the licence store; it is saved only when it changed.
			String license = licenseStore.toString();
			object.put("license", entitlement(System.currentTimeMillis()));
			if (!license.equals(licenseStore.toString())) {
				getSharedPreferences("fendano", MODE_PRIVATE).edit().putString("license", licenseStore.toString()).apply();
			}
		} catch (Exception ignored) {
		}
		return object.toString();
	}

	/**
	 * Raises the break reminder once written cost reaches the break deadline; a zero duration
	 * disables it, and a reminder already pending is not raised again.
	 */
	private void checkBreak() {
		if (!core.finished) {
			// totalCost is compared with the deadline that breaks.start and setMinutes fixed.
			long written = core.totalCost();
			if (breaks.durationMillis != 0L && !breaks.pending && written >= breaks.deadline) {
				breaks.pending = true;
				note("השורה נשמרה. זמן טוב להפסקה קצרה; הטיימר ממשיך עד שתלחץ על הפסקה.");
				if (foreground) {
					((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
						.notify(FOREGROUND_ID, notification());
				}
			}
		}
	}

	/** Starts a fresh session from a plan, beginning at the given monotonic and wall-clock times. */
	private void beginWriting(JSONObject plan, long endedAt, long endedAtWall) {
		// Everything from the previous program is silenced and the meter replaced; the new one
		// gets a random id.
		stopMinuteBell();
		announcements.reset();
		core = new PacedMeter();
		core.id = UUID.randomUUID().toString();
		core.mode = plan.optString("mode", "free").equals("paced") ? "paced" : "free";
		core.target = Math.max(1, Math.min(500, plan.optInt("target", 20)));
		core.paceInterval = Math.max(10_000L, Math.min(3_600_000L, plan.optLong("duration", 210_000L)));
		core.startLine = Math.max(1, Math.min(1_000, plan.optInt("startLine", 1)));
		// A page the scroll index does not know is stored as empty rather than rejected.
		core.page = scroll.findPage(plan.optString("page", "")) == null ? "" : plan.optString("page", "");
		core.label = plan.optString("label", "").trim();
		// The label is trimmed and cut to its first 80 characters.
		if (core.label.length() > 80) {
			core.label = core.label.substring(0, 80);
		}
		core.projectJson = plan.optJSONObject("project") == null ? "" : plan.optJSONObject("project").toString();
		core.autoFinish = plan.optBoolean("autoFinish", true);
		core.begin(endedAt, endedAtWall);
		announcedLine = "";
		sanctifyEvent = null;
		sanctifyMissEvent = null;
		sanctifyMissClip = null;
		// Minute tracking starts at 0 for the first row under the new key.
		minutes.reset(0L, minuteKey());
		recordEvent = null;
		if (records != null) {
			// After a time-zone change the ledger is rebuilt; otherwise it is just pointed at the
			// new program, which must still have no rows.
			if (!records.zoneId.equals(TimeZone.getDefault().getID())) {
				records.rebuild(allProjectRecords(), core);
			} else {
				if (!core.rows.isEmpty()) {
					throw new IllegalArgumentException("new program must be empty");
				}
				records.clockId = core.id;
				records.rowCount = core.rows.size();
			}
		}
		JSONObject checkIn = plan.optJSONObject("checkIn");
		long now = System.currentTimeMillis();
		SensorLog writingContext = new SensorLog();
		try {
			// A malformed check-in is dropped and the program still starts.
			writingContext.checkIn = SensorLog.normalizeCheckIn(checkIn, now);
		} catch (JSONException ignored) {
			writingContext.checkIn = null;
		}
		this.writingContext = writingContext;
		if (sensor != null) {
			SensorState sensorState = sensor.state;
			// A sensor reading is attached at written time 0 only when it is at most 60 s old and
			// a device is chosen.
			SensorReading auto = sensorState.reading != null
				&& SystemClock.elapsedRealtime() - sensorState.time <= 60_000
				? sensorState.reading : null;
			JSONObject clip = sensor.getState();
			if (auto != null && !clip.optString("device").isEmpty()) {
				writingContext.add(auto, clip.optString("device"),
					clip.optLong("receivedAt"), 0L);
			}
		}
		// The break timer starts from zero written time.
		breaks.setMinutes(settings.optInt("breakEveryMinutes", 0), 0L);
		breaks.start(0L);
		// Suspended mode, such as a test or enrollment, keeps its feedback; otherwise the voice
		// state is reset for the session.
		if (!voiceControl.suspended) {
			diagnostic = false;
			if (voice != null) voice.cancelTest();
			clearVoiceFeedback();
		}
		promote(false);
		syncVoice();
		note("בהצלחה!");
		revision++;
	}
    /**
     * Applies the side effects of a voice command that voiceControl already ran against core:
     * records, minute bell, end of program, cues, notices and breaks.
     */
    private void applyVoiceResult(SanctifyReply reply) {
        voiceOutcome  = reply.outcome;
        String feedback = voiceFeedback = reply.feedback;
        revision++;
        String kind = reply.kind;
        if (kind.isEmpty()) return;

        // While a row edit is open, a line or finish result is staged into the edit instead of being applied live.
        if (rowRevision != null
                && (kind.equals("line") || kind.equals("finish"))) {
            // The staged times come from core.lastTime, the meter's last event, with the wall
            // clock shifted back by the same gap.
            stageRowEdit(core.lastTime, System.currentTimeMillis() - (now() - core.lastTime));
            persist();
            updatePower();
            return;
        }

        // Records are checked for every command kind; a returned clip rides on the cue played
        // below.
        String student = checkRecords();

        if (kind.equals("line")) resetRowMinute(now());
        // A command that left the clock stopped also stops minute tracking and the bell.
        if (!core.active) {
            minutes.observe(minuteKey(), core.unpaidAt(now()), false, false, false);
            stopMinuteBell();
        }
        if (core.finished) {
            lineCue(false);
            ended(student);
        } else {
            // Only line commands queue the reminder for the next line; other kinds play praise
            // alone when a record was set.
            String cue = kind.equals("line") ? lineCue(true) : null;
            if (kind.equals("line")) play("marked", student, cues(cue));
            else if (student != null) play("praise", student);
            note(feedback + (kind.equals("line") ? missSuffix(core.startLine + core.rows.size() - 1) : ""));
            if (kind.equals("line")) checkBreak();
            // pause starts a break window when breaks are enabled
            if (kind.equals("pause")) {
                long total = core.totalAt(now());
                if (breaks.durationMillis > 0) breaks.start(total);
            }
            // Resuming re-promotes with the microphone type, since listening goes on.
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
        // firstSeen is stored on the first call and left alone afterwards, so the trial counts
        // from the first run; maxWall keeps the latest wall time seen. Both land in the licence
        // store, which state() saves when its text changed.
        long first = store.optLong("firstSeen", 0);
        if (first <= 0) { store.put("firstSeen", wall); first = wall; }
        long maxWall = store.optLong("maxWall", 0);
        if (wall > maxWall) { store.put("maxWall", wall); maxWall = wall; }
        String lic1 = store.optString("code", "");
        // A stored code is evaluated for this wall time and zone; good covers every status except
        // invalid and wrongdevice, so an expired code still supplies plan, expiry and subject.
        LicenseCheck v = lic1.isEmpty() ? null : lic.evaluate(lic1, wall, tz);
        boolean good = v != null && !v.status.equals("invalid") && !v.status.equals("wrongdevice");
        r.put("plan", good ? v.plan : "");
        r.put("exp", good ? v.expiry : "");
        r.put("sub", good ? v.subject : "");
        r.put("daysLeft", 0);

        // Trial window: 14 days from the first-seen day; trialEndsAt is its last day.
        String trialEnds;
        long trialEndMillis;
        // The first-seen time is cut to local midnight by clearing the calendar and setting only
        // year, month and day; 14 days are added for the trial end, and the day before is
        // formatted as trialEndsAt. First seen at 15:00 on day D gives trialEndMillis at the
        // midnight that starts D+14, and trialEndsAt names D+13.
        Calendar tc = Calendar.getInstance(tz, Locale.US);
        tc.setTimeInMillis(first);
        int year = tc.get(Calendar.YEAR);
        int month = tc.get(Calendar.MONTH);
        int day = tc.get(Calendar.DATE);
        tc.clear();
        tc.set(year, month, day);
        long y = tc.getTimeInMillis();
        tc = Calendar.getInstance(tz, Locale.US);
        tc.setTimeInMillis(y);
        tc.add(Calendar.DATE, 14);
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
            // With maxWall at noon of day 10, any wall time before noon of day 9 gives the clock
            // status, checked before any code.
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
            // A code for another device locks the app even during the free trial, since this
            // branch comes first.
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
        // blocked is true for expired, locked and clock, the statuses the start command refuses.
        boolean blocked = status.equals("expired") || status.equals("locked") || status.equals("clock");
        r.put("blocked", blocked)
                .put("siteUrl", "https://site.example/fendano/");
        String devCode = (lic.boundDevice == null) ? "" : lic.boundDevice;
        // A 10-character device code is shown split in two, ABCDEFGHIJ becoming ABCDE-FGHIJ; other
        // lengths are shown as stored.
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

    /**
     * Loads everything persist() writes, in dependency order: settings, licence, journal, projects
     * and drafts, the live program, any row edit, the ledger built from those, the scroll index,
     * the break reminder and finally minute tracking.
     */
    private void loadState() {
        SharedPreferences preferences = getSharedPreferences("fendano", MODE_PRIVATE);
        JSONObject stored = object(preferences.getString("settings", "{}"));
        settings = stored;
        // Nothing saved yet: no history and no open session.
        boolean freshInstall = "[]".equals(preferences.getString("history", "[]").trim())
                && object(preferences.getString("current", "{}")).optString("id", "").isEmpty();
        boolean defaultsApplied = false;
        // firstRunDefaults is written once: 1 when a fresh install with empty settings got the
        // default set, 0 otherwise, so later loads never lay defaults over the user's choices.
        if (stored != null && !stored.has("firstRunDefaults")) {
            try {
                if (freshInstall && stored.length() == 0) {
                    stored.put("voiceEnabled", true);
                    stored.put("sanctifyConfirm", true);
                    stored.put("sanctifyReminder", true);
                    stored.put("voiceInBackground", true);
                    stored.put("headsetMic", true);
                    stored.put("minuteBell", true);
                    stored.put("encouragement", true);
                    stored.put("spokenPraise", true);
                    stored.put("vibration", true);
                    stored.put("keepAwake", true);
                    stored.put("checkInEnabled", true);
                    stored.put("alert", "voice");
                    stored.put("lightTheme", true);
                    stored.put("firstRunDefaults", 1);
                    defaultsApplied = true;
                } else {
                    stored.put("firstRunDefaults", 0);
                }
            } catch (Exception ignored) {
            }
        }
        // Settings are written back only when the key was absent or defaults were just added.
        if (!preferences.contains("settings") || defaultsApplied) {
            preferences.edit().putString("settings", settings.toString()).apply();
        }
        try {
            // Settings saved without sanctifyConfirm get it turned on.
            if (!settings.has("sanctifyConfirm")) {
                settings.put("sanctifyConfirm", true);
            }
        } catch (Exception ignored) {
        }
        licenseStore = object(preferences.getString("license", "{}"));
        voiceControl.enabled = settings.optBoolean("voiceEnabled", false);
        sanctify.active = sanctifyRequired();
        applyVoicePrefs();
        if (voiceControl.enabled) {
            voiceStatus = "\u05de\u05d5\u05db\u05df \u05dc\u05d4\u05d0\u05d6\u05e0\u05d4 \u05d1\u05db\u05ea\u05d9\u05d1\u05d4";
            voicePhase = "ready";
        }
        try {
            // A corrupt journal loads as empty, and the next persist writes that empty array over
            // the stored text.
            history = new JSONArray(preferences.getString("history", "[]"));
        } catch (Exception e) {
            history = new JSONArray();
        }
        try {
            projects = JournalCodec.validateProjects(new JSONArray(preferences.getString("projects", "[]")));
            projectDrafts = new JSONArray(preferences.getString("projectDrafts", "[]"));
        } catch (Exception e) {
            // On failure the projects and drafts keep the values they had before this step.
            note("\u05dc\u05d0 \u05e0\u05d9\u05ea\u05df \u05dc\u05e7\u05e8\u05d5\u05d0 \u05d0\u05ea \u05e8\u05e9\u05d9\u05de\u05ea \u05d4\u05e4\u05e8\u05d5\u05d9\u05e7\u05d8\u05d9\u05dd.");
        }
        JSONObject current = object(preferences.getString("current", "{}"));
        if (current.has("id") && !current.optString("id").isEmpty()) {
            core = JournalCodec.programFromJson(current);
            // A session that was still running when the process died counts as interrupted.
            if (current.optBoolean("running") && !core.finished) {
                int interruptions = core.pauseCount;
                // The increment is skipped for a negative count and at Integer.MAX_VALUE, so the
                // count cannot overflow.
                if (interruptions >= 0 && interruptions < Integer.MAX_VALUE) {
                    core.pauseCount = interruptions + 1;
                }
            }
            // The context is rebuilt relative to the program's baseCount.
            writingContext = SensorLog.fromJson(current.optJSONObject("context"), core.baseCount);
            if (!core.finished) {
                note("\u05d4\u05ea\u05d5\u05db\u05e0\u05d9\u05ea \u05e2\u05d3\u05d9\u05d9\u05df \u05e4\u05ea\u05d5\u05d7\u05d4. \u05dc\u05d7\u05e5 \u05e2\u05dc \u05de\u05de\u05e9\u05d9\u05db\u05d9\u05dd \u05dc\u05db\u05ea\u05d5\u05d1 \u05db\u05d3\u05d9 \u05dc\u05d4\u05de\u05e9\u05d9\u05da \u05de\u05d0\u05d5\u05ea\u05d4 \u05e0\u05e7\u05d5\u05d3\u05d4.");
            }
        }
        try {
            String row = preferences.getString("rowRevision", "");
            if (!row.isEmpty()) {
                // The row edit is restored against core, which holds its temporary row; a failure
                // drops the edit and empties core.
                rowRevision = RowEdit.fromJson(new JSONObject(row), core);
            }
        } catch (Exception e) {
            note("\u05d8\u05d9\u05d5\u05d8\u05ea \u05d4\u05ea\u05d5\u05e1\u05e4\u05ea \u05dc\u05d0 \u05e9\u05d5\u05d7\u05d6\u05e8\u05d4. \u05d4\u05ea\u05d5\u05db\u05e0\u05d9\u05ea \u05d4\u05de\u05e7\u05d5\u05e8\u05d9\u05ea \u05e2\u05d3\u05d9\u05d9\u05df \u05d1\u05d9\u05d5\u05de\u05df.");
            core = new PacedMeter();
        }
        if (records == null) {
            // The praise catalogue asset and three saved maps build the ledger; any failure leaves
            // records null, which turns praise and best tracking off.
            try (InputStream in = getAssets().open("praise-catalog.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = in.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
                JSONObject catalog = new JSONObject(out.toString("UTF-8"));
                JSONObject rotation = object(preferences.getString("praiseRotation", "{}"));
                JSONObject resets = object(preferences.getString("recordResets", "{}"));
                JSONObject dismissed = object(preferences.getString("recordDismissed", "{}"));
                records = new RecordLedger(catalog, rotation, resets, dismissed);
                records.dayStartMinutes = Math.max(0, Math.min(1439, settings.optInt("dayStartMinutes", 0)));
                records.rebuild(allProjectRecords(), rowRevision == null ? core : new PacedMeter());
            } catch (Exception e) {
                records = null;
            }
        }
        try {
            // Any failure on either path, plain asset or encrypted copy, leaves an empty index and
            // catalogue, so pages cannot be resolved but loading goes on.
            String json;
            try (InputStream in = getAssets().open("data/amudim.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = in.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
                json = out.toString("UTF-8");
            } catch (IOException plainMissing) {
                // Fall back to the encrypted copy of the scroll index.
                AssetDecryptor cipher = new AssetDecryptor(this);
                byte[] plain;
                try (InputStream in = cipher.appContext.getAssets().open("data/amudim.json.enc")) {
                    plain = cipher.decryptAsset(AssetDecryptor.readStream(in));
                }
                json = new String(plain, "UTF-8");
            }
            scroll = PageIndex.fromJson(json);
            scrollCatalogue = scroll.pageSummaries();
        } catch (Exception e) {
            scroll = new PageIndex();
            scrollCatalogue = new JSONArray();
        }
        // Breaks count from the program's baseCount.
        breaks.setMinutes(settings.optInt("breakEveryMinutes", 0), core.baseCount);
        JSONObject reminder = current.optJSONObject("breakReminder");
        // A saved reminder can only restore its deadline and due flag while breaks are on.
        if (reminder != null && breaks.durationMillis > 0L) {
            long interval = reminder.optLong("intervalMs");
            // A saved reminder only applies if the interval setting has not changed since.
            if (interval == breaks.durationMillis) {
                breaks.deadline = reminder.optLong("nextAt", breaks.deadline);
                breaks.pending = reminder.optBoolean("due");
            }
        }
        // Tracking starts from the program's current unpaid time under its current key.
        String key = minuteKey();
        minutes.reset(core.unpaidAt(now()), key);
    }

    /**
     * Starts measuring extra time for one saved row. Voice and cues stop, and core becomes a
     * free-mode meter with a one-row target, no auto-finish, a new id shared with the edit and the
     * row's existing time as baseCount, so the measurement adds to it.
     */
    private void startRowEdit(long startedAt, long clockStartedAt) {
        if (voice != null) { voice.stop(); voice.cancelTest(); }
        announcements.reset();
        final RowEdit edit = rowRevision;
        PacedMeter row = new PacedMeter();
        edit.clockId = row.id = UUID.randomUUID().toString();
        JSONObject source = edit.original;
        row.projectJson = source.optJSONObject("project") == null ? "" : source.optJSONObject("project").toString();
        row.mode = "free";
        row.target = 1;
        row.startLine = edit.lineNumber();
        row.label = source.optString("label");
        row.autoFinish = false;
        row.baseCount = edit.baseMs;
        row.startedAt = clockStartedAt;
        row.begin(startedAt, clockStartedAt);
        // Clearing ready and the end time lets the same edit be measured again on retry.
        edit.ready = false;
        edit.endedAt = 0L;
        core = row;
        writingContext = new SensorLog();
        resetRowMinute(startedAt);
        // Records are rebuilt with an empty meter in place of the temporary row.
        rebaseRecords();
        // Breaks are disabled for the edit by setting 0 minutes.
        breaks.setMinutes(0, core.baseCount);
        diagnostic = false;
        voiceControl.suspended = false;
        clearVoiceFeedback();
        promote(false);
        syncVoice();
        note("ממשיכים את שורה " + rowRevision.lineNumber() + ". התוספת תישמר רק לאחר אישור.");
    }

    /**
     * Plays one of the announcement sounds. {@code always} plays even when the
     * alert setting is silent.
     */
    private void play(String type, boolean always, String praiseClip, String[] keywordNames) {
        // Any new cue cuts the minute bell first.
        stopMinuteBell();
        if (settings.optBoolean("vibration", true)) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // The vibration lasts 350 ms for the finish cue and 100 ms for all others.
                vibrator.vibrate(VibrationEffect.createOneShot(type.equals("finish") ? 350 : 100, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
        AnnouncementQueue announcements = this.announcements;
        String alert = settings.optString("alert", "voice");
        int volume = settings.optInt("volume", 80);
        boolean encouragement = settings.optBoolean("encouragement", true);
        boolean spokenPraise = settings.optBoolean("spokenPraise", true);
        // The clip list is built while holding the queue's own lock, so other code that takes that
        // lock does not see a partial list.
        synchronized (announcements) {
            announcements.reset();
            // Volume 0 mutes every cue, even those marked always; a silent alert mutes the rest.
            if (volume > 0 && (!"silent".equals(alert) || always)) {
                announcements.volume = Math.min(100, volume);
                // In beep mode every cue except good luck is flagged as a plain beep.
                announcements.markedOnce = "beep".equals(alert) && !"goodluck".equals(type);
                // A spoken praise clip replaces or follows the sound only for a known record clip.
                boolean speakPraise = encouragement && spokenPraise && !always && "voice".equals(alert)
                        && praiseClip != null
                        && praiseClip.matches("(?:(?:daily|speed|double|week|alltime)_record|(?:day|week)_best)_0[1-6]\\.mp3");
                // A praise cue plays only when spoken praise applies; finish adds the praise clip
                // after its own, and line and marked use the praise clip in place of their own
                // sound.
                if ("praise".equals(type)) {
                    if (!speakPraise) {
                        return;
                    }
                    announcements.clips = new String[]{praiseClip};
                } else if ("finish".equals(type)) {
                    announcements.clips = speakPraise ? new String[]{"finish.mp3", praiseClip} : new String[]{"finish.mp3"};
                } else if ("line".equals(type) || "marked".equals(type)) {
                    announcements.clips = new String[]{speakPraise ? praiseClip : type + ".mp3"};
                } else if ("goodluck".equals(type)) {
                    announcements.clips = new String[]{"goodluck.mp3"};
                } else if ("sanctify_ok".equals(type)) {
                    announcements.clips = new String[]{"sanctify-ok.mp3"};
                } else if ("sanctify_next".equals(type)) {
                    announcements.clips = new String[]{"sanctify-next.mp3"};
                } else if ("sanctify_missed".equals(type)) {
                    announcements.clips = new String[]{"sanctify-missed.mp3"};
                } else {
                    return;
                }
                // Extra clip names are appended one at a time, skipping null and empty ones: cues
                // {null, sanctify.mp3} add only the second.
                if (keywordNames != null) {
                    for (String keyword : keywordNames) {
                        if (keyword != null && !keyword.isEmpty()) {
                            String[] queue = announcements.clips;
                            String[] longer = new String[queue.length + 1];
                            System.arraycopy(queue, 0, longer, 0, queue.length);
                            longer[announcements.clips.length] = keyword;
                            announcements.clips = longer;
                        }
                    }
                }
                // Playback starts at the first clip under the queue's current generation.
                announcements.playAt(0, announcements.generation);
            }
        }
    }

    private void setVoice(boolean enable) {
        voiceWanted = enable;
        if (enable) {
            try {
                // Listening puts the service in the foreground with the microphone type where the
                // platform has it.
                promote(true);
                VoiceEngine engine = voice == null ? new VoiceEngine(this, new ServiceHolder(this)) : voice;
                voice = engine;
                // Preview mode is on outside sessions and in suspended mode.
                engine.preview(voiceControl.suspended || !hasSession());
                engine.confirmation(!voiceControl.pendingForCurrent(core, now()).isEmpty());
                engine.sensitivity(settings.optInt("sensitivity", 65));
                engine.prompt(HebrewCommandClassifier.settings.linePhrase.isEmpty()
                        ? "" : HebrewCommandClassifier.settings.linePhrase + ".");
                engine.headsetMic(settings.optBoolean("headsetMic", true));
                // A guard still running from an earlier sound is handed on to the engine before it
                // starts.
                if (announcementGuardUntil > now()) engine.suppress(announcementGuardUntil - now());
                engine.start();
            } catch (Throwable recognizerUnavailable) {
                voiceWanted = false;
                diagnostic = false;
                voicePhase = "error";
                voiceFeedback = voiceStatus = "לא ניתן להפעיל זיהוי קולי. לחץ על בדיקת מיקרופון כדי לנסות שוב.";
                voiceOutcome = "error";
            }
        } else {
            if (voice != null) voice.stop();
            micLevel = 0;
            voicePhase = voiceControl.enabled ? "ready" : "off";
            voiceStatus = voiceControl.enabled ? "מוכן להאזנה בכתיבה" : "שליטה קולית כבויה";
            // Without listening, a running session is re-promoted without the microphone type.
            if (foreground && core.active) promote(false);
        }
        updatePower();
        revision++;
    }

    /**
     * Stops the temporary row's clock but keeps the meter unfinished, so ended() never moves it
     * into the journal; the edit is marked ready with its wall end time, and listening stops.
     */
    private void stageRowEdit(long now, long clockNow) {
        if (rowRevision == null || rowRevision.ready) return;
        core.stopManually(now, clockNow);
        core.finished = false;
        core.finishReason = "";
        core.endedAt = 0L;
        rowRevision.ready = true;
        rowRevision.endedAt = clockNow;
        voiceControl.resetConfirmation();
        stopMinuteBell();
        announcements.reset();
        diagnostic = false;
        voiceControl.suspended = false;
        setVoice(false);
        note("המדידה נעצרה. בדוק את התוספת ובחר אם לשמור או למדוד מחדש.");
    }

    /**
     * The activity registers its redraw callback here; clearUiRefresh removes it only if it is
     * still the registered one, so a late clear from an old screen cannot remove a newer callback.
     */
    public synchronized void setUiRefresh(Runnable refresh) { uiRefresh = refresh; }

    public synchronized void clearUiRefresh(Runnable refresh) {
        if (uiRefresh == refresh) uiRefresh = null;
    }

    /**
     * Not synchronized; it reads the field once into a local before running it.
     */
    final void refreshUi() {
        Runnable uiRefresh = this.uiRefresh;
        if (uiRefresh != null) {
            uiRefresh.run();
        }
    }

    /**
     * Called by the announcement queue for one clip; it calls onDone after the clip ends or
     * onFailed when it cannot play.
     */
    final void playAnnouncementOutput(String clip, int volume, boolean beepOnly,
                                      Runnable onDone, Runnable onFailed) {
        try {
            if (beepOnly) {
                // Beep-only mode uses a tone generator at the queue volume, with one tone for the
                // finish clip and another for all others.
                ToneGenerator generator = tone = new ToneGenerator(AudioManager.STREAM_MUSIC, volume);
                announcementAudible = true;
                // The guard is armed before the tone starts, using the 350 ms tone length plus a
                // ANNOUNCEMENT_GUARD_MS margin.
                guardAnnouncement(350L, ANNOUNCEMENT_GUARD_MS, "");
                // A false result from startTone becomes an exception, so the catch releases output
                // and reports failure.
                if (!tone.startTone(clip.equals("finish.mp3") ? 93 : 25, 350)) {
                    throw new IOException("tone unavailable");
                }
                // The end of the 350 ms tone is scheduled on the handler; relayToneDone ignores it
                // if the tone was replaced meanwhile.
                TaskRunnable done = (TaskRunnable) (toneDone = new TaskRunnable(this, generator, onDone, 1));
                handler.postDelayed(done, 350L);
                return;
            }
            MediaPlayer player = new MediaPlayer();
            this.player = player;
            // Clips play as spoken sonification output.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            File custom = new File(getFilesDir(), "custom-line.m4a");
            // a recorded line cue replaces the bundled one
            boolean useCustom = clip.equals("line.mp3") && custom.exists();
            if (useCustom) {
                player.setDataSource(custom.getAbsolutePath());
            } else {
                // Bundled clips are read from the audio folder of the assets.
                try (AssetFileDescriptor descriptor = getAssets().openFd("audio/".concat(clip))) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                }
            }
            String caption;
            if (useCustom) {
                caption = null;
            } else {
                // record clips carry an empty caption
                caption = clip.matches("(?:(?:daily|speed|double|week|alltime)_record|(?:day|week)_best)_0[1-6]\\.mp3")
                        ? "" : (String) HebrewPrompts.prompts.get(clip);
            }
            // Both listeners pass this player along, so a callback from a replaced player cannot
            // end or fail the current clip.
            player.setOnCompletionListener(finished -> announcementCompleted(player, onDone, finished));
            player.setOnErrorListener((failed, what, extra) ->
                    announcementFailed(player, onFailed, failed, what, extra));
            // Volume 80 becomes 0.8 on both channels.
            float level = volume / 100.0F;
            player.setVolume(level, level);
            // prepare() is synchronous here, so getDuration is known when the guard is armed just
            // before start.
            player.prepare();
            announcementAudible = true;
            guardAnnouncement(player.getDuration(), ANNOUNCEMENT_GUARD_MS, caption);
            player.start();
        } catch (Exception e) {
            stopAnnouncementOutput();
            onFailed.run();
        }
    }

    /**
     * Copies a program for the screen without raw sensor samples: the context becomes a version 1
     * summary with sample count, average temperature and humidity (null with no samples), the
     * check-in and the limited flag. Samples of 20 and 22 average to 21; a sample missing either
     * value throws.
     */
    private JSONObject screenRecord(JSONObject record) throws JSONException {
        JSONObject out = new JSONObject();
        for (Iterator<String> keys = record.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!"context".equals(key)) out.put(key, record.get(key));
        }
        JSONObject context = record.optJSONObject("context");
        if (context != null) {
            JSONArray samples = context.optJSONArray("samples");
            int count = samples == null ? 0 : samples.length();
            double temperature = 0, humidity = 0;
            for (int i = 0; samples != null && i < count; i++) {
                JSONObject sample = samples.getJSONObject(i);
                temperature += sample.getDouble("temperature");
                humidity += sample.getDouble("humidity");
            }
            context = new JSONObject().put("version", 1)
                    .put("checkIn", context.optJSONObject("checkIn") == null ? JSONObject.NULL
                            : context.getJSONObject("checkIn"))
                    .put("summary", new JSONObject().put("sampleCount", count)
                            .put("temperature", count == 0 ? JSONObject.NULL : temperature / count)
                            .put("humidity", count == 0 ? JSONObject.NULL : humidity / count))
                    .put("limited", context.optBoolean("limited"));
        }
        if (context != null) out.put("context", context);
        return out;
    }

    /**
     * Marks or clears a mistake from speech, choosing the row by when the words were heard.
     */
    private SanctifyReply heardMistake(String command, boolean correct, long heardAtMs) {
        // Refused during a row edit; the reason is both the notice and the ignored reply.
        if (rowRevision != null) {
            String message = "\u05ea\u05d5\u05e1\u05e4\u05ea \u05d4\u05d6\u05de\u05df \u05dc\u05e9\u05d5\u05e8\u05d4 "
                    + rowRevision.lineNumber()
                    + " \u05e2\u05d3\u05d9\u05d9\u05df \u05e4\u05ea\u05d5\u05d7\u05d4. \u05d0\u05e4\u05e9\u05e8 \u05dc\u05e1\u05de\u05df \u05d8\u05e2\u05d5\u05ea \u05d0\u05d7\u05e8\u05d9 \u05e9\u05de\u05d9\u05e8\u05ea\u05d4.";
            note(message);
            return new SanctifyReply("ignored", message, "");
        }
        int segmentCount = core.rows.size();
        // Words heard before the last row closed belong to that closed row; otherwise they belong
        // to the open row at index rows.size().
        int segment = heardAtMs < core.lastTime && !core.rows.isEmpty()
                ? core.rows.size() - 1 : segmentCount;
        // A clear aimed at an unmarked row moves back one when that row is marked: with 4 rows,
        // open row 4 unmarked and row 3 marked, row 3 is cleared.
        if (correct && !markedMistake(segment) && segment > 0 && markedMistake(segment - 1)) {
            segment--;
        }
        String note = "";
        String trimmed;
        // A spoken mistake may carry a note after the leading mistake word; the note is normalized
        // before it is stored.
        if (!correct && (trimmed = HebrewCommandClassifier.normalize(command)).startsWith("טעות ")) {
            note = JournalCodec.normalizeNote(trimmed.substring("טעות ".length()));
        }
        core.markMistake(segment, !correct, note);
        String message = mistakeMessage(shown(core.startLine + segment), !correct, note);
        revision++;
        note(message);
        persist();
        return new SanctifyReply("success", message, "");
    }

    /**
     * Writes every persisted part in one editor commit, and apply() returns before the disk write
     * finishes. With no row edit open, an empty string is stored, which loadState reads as no
     * edit.
     */
    private synchronized void persist() {
        String row = "";
        try {
            if (rowRevision != null) {
                row = rowRevision.toJson().toString();
            }
        } catch (Exception ignored) {}
        getSharedPreferences("fendano", MODE_PRIVATE).edit()
                .putString("projects", projects.toString())
                .putString("projectDrafts", projectDrafts.toString())
                .putString("rowRevision", row)
                .putString("current", coreJSON().toString())
                .putString("settings", settings.toString())
                .putString("history", history.toString())
                .putString("praiseRotation", records == null ? "{}" : records.rotation.toString())
                .putString("recordResets", records == null ? "{}" : records.resets.toString())
                .putString("recordDismissed", records == null ? "{}" : records.seen.toString())
                .apply();
        lastSave = now(); dataRevision++;
    }

    /**
     * Rebuilds the classifier's shared voice preferences and the engine prompt from settings, then
     * the shared list of sanctify templates.
     */
    private void applyVoicePrefs() {
        VoicePrefs prefs = HebrewCommandClassifier.settings = new VoicePrefs(
                settings.optString("voiceLinePhrase", ""),
                settings.optBoolean("voiceCmdLine", true),
                settings.optBoolean("voiceCmdFinish", true),
                settings.optBoolean("voiceCmdPause", true),
                settings.optBoolean("voiceCmdMistake", true));
        if (voice != null) voice.prompt(!prefs.linePhrase.isEmpty() ? prefs.linePhrase.concat(".") : "");
        List<String> raw = sanctifyTemplates();
        List<String> templates = new ArrayList<>();
        if (raw != null) {
            for (String name : raw) {
                // Only templates for which sanctifyFeedback reports nothing are kept, in
                // normalized form, and at most five.
                if (name != null && JournalCodec.sanctifyFeedback(name).isEmpty()) {
                    templates.add(HebrewCommandClassifier.normalize(name));
                }
                if (templates.size() == 5) break;
            }
        }
        JournalCodec.sanctifyTemplates = templates.toArray(new String[0]);
    }

    /**
     * Moves sanctify tracking to a destination line. Staying on the watched line can only raise
     * its goal; leaving it settles and snapshots the old line. Retreating restores the
     * destination's earlier count, and advancing from a line that needed declarations classifies
     * it and raises a miss card and alert when short.
     */
    private void watchSanctify(int destination, boolean needsSanctify,
                               int targetRepetitions, boolean alert) {
        sanctify.active = sanctifyRequired();
        String label = core.id;
        long now = now();
        if (label == null) {
            label = "";
        }
        boolean sameLabel = label.equals(sanctify.label);
        ProgressSnapshot completed = SessionProgress.EMPTY;
        // A destination of 0 or a new label always counts as leaving the watched line.
        if (sameLabel && destination > 0 && destination == sanctify.index) {
            // still on the watched line
            if (needsSanctify) {
                sanctify.hasGoal = true;
                // The goal never drops while the line stays the same: a goal of 2 followed by a
                // request for 1 keeps 2.
                sanctify.goal = Math.max(sanctify.goal, Math.max(1, targetRepetitions));
            }
        } else {
            // Leaving a line: advanced and retreated only count within the same label, and
            // settle() runs before goal, progress and repeats are read.
            int previousLine = sanctify.index;
            if (previousLine > 0) {
                boolean advanced = sameLabel && destination > previousLine;
                boolean retreated = sameLabel && destination > 0 && destination < previousLine;
                boolean previousNeeds = sanctify.hasGoal;
                sanctify.settle();
                int goal = sanctify.goal;
                int progress = sanctify.progress;
                int repeats = sanctify.repeats;
                completed = new ProgressSnapshot(previousLine, previousNeeds, advanced, retreated,
                        goal, progress, repeats);
                // The snapshot lets heardSanctify credit declarations heard just before the row
                // closed to this line.
                sanctify.previousLabel = sanctify.label;
                sanctify.previousLine = sanctify.index;
                sanctify.previousNeeds = sanctify.hasGoal;
                sanctify.previousGoal = goal;
                sanctify.previousProgress = progress;
                sanctify.previousAdvanced = advanced;
                sanctify.previousArrivedAt = sanctify.arrivedAt;
            } else {
                sanctify.previousLabel = "";
                sanctify.previousLine = 0;
                sanctify.previousNeeds = false;
                sanctify.previousGoal = 0;
                sanctify.previousProgress = 0;
                sanctify.previousAdvanced = false;
                sanctify.previousArrivedAt = 0L;
            }
            // Tracking starts only with a non-empty label and a line of 1 or more; otherwise the
            // sanctify is cleared.
            if (!label.isEmpty() && destination >= 1) {
                sanctify.label = label;
                sanctify.index = destination;
                sanctify.hasGoal = needsSanctify;
                sanctify.goal = needsSanctify ? Math.max(1, targetRepetitions) : 0;
                sanctify.progress = 0;
                sanctify.repeats = 0;
                sanctify.arrivedAt = now;
            } else {
                sanctify.label = "";
                sanctify.index = 0;
                sanctify.hasGoal = false;
                sanctify.goal = 0;
                sanctify.progress = 0;
                sanctify.repeats = 0;
                sanctify.arrivedAt = 0L;
            }
        }
        // Going back to an earlier line forgets its classification and restarts progress from it:
        // declared restores the full goal, partial restores 1, missed or nothing 0, clamped
        // between 0 and the goal (at least 1).
        if (completed.retreated) {
            String previous;
            // The classification sets are read under core's own lock.
            synchronized (core) {
                if (core.sanctifyDeclared.contains(destination)) previous = "declared";
                else if (core.sanctifyPartial.contains(destination)) previous = "partial";
                else if (core.sanctifyMissed.contains(destination)) previous = "missed";
                else previous = "";
            }
            core.forget(destination);
            int said = previous.equals("declared") ? sanctify.goal : previous.equals("partial") ? 1 : 0;
            if (sanctify.index > 0) {
                sanctify.progress = Math.max(0, Math.min(Math.max(1, sanctify.goal), said));
            }
            if (sanctifyMissEvent != null && sanctifyMissEvent.optInt("line") == destination) {
                sanctifyMissEvent = null;
            }
            revision++;
        }
        // Only an advance from a line that needed declarations, while declarations are required,
        // is classified.
        if (completed.advanced && completed.needsSanctify && sanctify.active) {
            core.classify(completed.index, completed.progress, completed.goal);
            if (completed.repeats > 0) core.markExtra(completed.index);
            revision++;
            // Fewer declarations than the goal make a miss card: goal 2 with 1 said gives partial
            // true, said 1, needed 2; with 0 said, partial is false.
            if (completed.progress < Math.max(1, completed.goal)) {
                int said = completed.progress, needed = Math.max(1, completed.goal);
                try {
                    sanctifyMissEvent = new JSONObject()
                            .put("line", completed.index)
                            .put("atLine", shown(completed.index))
                            .put("page", scroll.locate(completed.index, core.page).page)
                            .put("names", lineNames(completed.index))
                            .put("needed", needed).put("said", completed.progress)
                            .put("partial", said < needed && said > 0)
                            .put("at", System.currentTimeMillis());
                } catch (Exception ignored) { sanctifyMissEvent = null; }
                // The miss card stays visible for 20 s.
                sanctifyMissExpiresAt = now() + 20_000L;
                // The missed clip is parked in sanctifyMissClip and only sounds when cues() builds
                // the next cue list.
                if (alert) {
                    vibrate(new long[]{0, 250, 120, 250});
                    if (!silentAlert()) sanctifyMissClip = "sanctify-missed.mp3";
                }
                String message = said > 0
                        ? "\u05e9\u05d5\u05e8\u05d4 " + shown(completed.index)
                        + " \u05e0\u05e1\u05d2\u05e8\u05d4 \u05d0\u05d7\u05e8\u05d9 " + completed.progress
                        + " \u05de\u05ea\u05d5\u05da " + needed
                        + " \u05d0\u05de\u05d9\u05e8\u05d5\u05ea \u05e9\u05dc \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd."
                        : "\u05e9\u05d5\u05e8\u05d4 " + shown(completed.index)
                        + " \u05e0\u05e1\u05d2\u05e8\u05d4 \u05d1\u05dc\u05d9 \u05d0\u05de\u05d9\u05e8\u05ea \u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd.";
                note(message);
            }
        }
    }

    /**
     * Stores a recognized phrase into the enrollment slot, or says why it was not taken; a
     * rejected phrase leaves the slot open for another try.
     */
    private void enrolled(String text, String reason) {
        int slot = enrollSlot;
        String phrase = text == null ? "" : text.trim();
        // Empty text caused by overly long speech or a full queue gets a different hint from plain
        // silence.
        if (phrase.isEmpty()
                && ("too_long".equals(reason) || "queue_full".equals(reason))) {
            voiceOutcome = "unclear";
            voiceFeedback = "\u05e0\u05e9\u05de\u05e2 \u05d3\u05d9\u05d1\u05d5\u05e8 \u05d0\u05e8\u05d5\u05da \u05de\u05d3\u05d9. \u05d0\u05de\u05d5\u05e8 \u05e8\u05e7 \u00ab\u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd\u00bb \u05d5\u05d4\u05de\u05ea\u05df.";
            revision++; return;
        }
        if (phrase.isEmpty()) {
            voiceOutcome = "unclear";
            voiceFeedback = "\u05dc\u05d0 \u05e0\u05e9\u05de\u05e2\u05d5 \u05de\u05d9\u05dc\u05d9\u05dd. \u05d0\u05de\u05d5\u05e8 \u05e9\u05d5\u05d1 \u00ab\u05dc\u05e9\u05dd \u05e7\u05d3\u05d5\u05e9\u05ea \u05d4\u05e9\u05dd\u00bb.";
            revision++; return;
        }
        // A phrase that sanctifyFeedback objects to is rejected with that feedback.
        String feedback = JournalCodec.sanctifyFeedback(phrase);
        if (!feedback.isEmpty()) {
            voiceOutcome = "unclear";
            voiceFeedback = feedback; revision++; return;
        }
        List<String> names = sanctifyTemplates();
        names.set(slot, HebrewCommandClassifier.normalize(phrase));
        try { settings.put("sanctifyTemplates", new JSONArray(names)); } catch (Exception ignored) {}
        // The slot is cleared before applyVoicePrefs rebuilds JournalCodec.sanctifyTemplates.
        // The count below reads that rebuilt array.
        enrollSlot = -1;
        applyVoicePrefs(); persist();
        // count reads the rebuilt array, so it tells how many templates are usable now, this one
        // included.
        int count = JournalCodec.sanctifyTemplates.length;
        voiceOutcome = "test_success";
        voiceFeedback = "\u05e0\u05e9\u05de\u05e8: \u00ab" + HebrewCommandClassifier.normalize(phrase) + "\u00bb. "
                + (count < 5
                ? "\u05d9\u05e9 " + count
                + " \u05de\u05ea\u05d5\u05da 5 \u2014 \u05e2\u05d5\u05d3 \u05d4\u05e7\u05dc\u05d8\u05d4 \u05de\u05e9\u05e4\u05e8\u05ea \u05d0\u05ea \u05d4\u05d6\u05d9\u05d4\u05d5\u05d9."
                : "\u05db\u05dc 5 \u05d4\u05d4\u05e7\u05dc\u05d8\u05d5\u05ea \u05e9\u05de\u05d5\u05e8\u05d5\u05ea.");
        revision++;
    }

    /**
     * Creates the long-lived pieces in order: device code, saved state, wake lock, notification
     * channel, sensor monitor, then the ticker.
     */
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        // The device code is derived from the secure Android id and the package name; any failure
        // leaves boundDevice as it was.
        try { license.boundDevice = JournalCodec.normalizeCode(
                JournalCodec.deriveCode(Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID), getPackageName())); }
        catch (Throwable ignored) {}
        loadState();
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fendano:writing");
        // Not reference counted, so repeated acquire calls need only one release.
        wake.setReferenceCounted(false);
        // Low importance with no sound keeps the ongoing notification quiet.
        NotificationChannel channel = new NotificationChannel("writing",
                "\u05d6\u05de\u05df \u05db\u05ea\u05d9\u05d1\u05d4", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        sensor = new BleSensorMonitor(this, new SensorListener(this));
        handler.post(ticker);
    }

    /**
     * Returns the audio clip of a new personal best, or null. It is skipped during row edits, and
     * a time-zone change rebuilds the ledger instead of prompting.
     */
    private String checkRecords() {
        if (records == null || rowRevision != null)
            return null;
        try {
            if (!records.zoneId.equals(TimeZone.getDefault().getID())) {
                rebaseRecords();
                return null;
            }
            JSONObject next = records.nextPrompt(core);
            // With encouragement off, nothing is shown or played.
            if (next == null || !settings.optBoolean("encouragement", true))
                return null;
            recordEvent = next;
            // The praise card stays for 15 s.
            recordExpiresAt = now() + 15000L;
            revision++;
            return next.optString("audioFile", null);
        } catch (Exception e) {
            rebaseRecords();
        }
        return null;
    }

    /**
     * Credits a spoken sanctify declaration. The outcome is chosen in order: off when not
     * required, idle without a watched line, late for the previous line, no_name when the current
     * line has no name, repeat once the goal is met, otherwise accepted.
     */
    private SanctifyReply heardSanctify(long heardAt) {
        SanctifyResult outcome;
        if (!sanctify.active) {
            outcome = new SanctifyResult("off", sanctify.index, 0, 0);
        } else if (sanctify.index < 1) {
            outcome = new SanctifyResult("idle", 0, 0, 0);
        } else if (heardAt > 0 && heardAt < sanctify.arrivedAt && sanctify.previousNeeds && sanctify.previousAdvanced
                && sanctify.previousProgress < Math.max(1, sanctify.previousGoal)
                && sanctify.previousLabel.equals(sanctify.label) && sanctify.previousLine < sanctify.index
                && heardAt >= sanctify.previousArrivedAt) {
            // Still within the late period of the previous holy line: count it there.
            sanctify.previousProgress++;
            // A late declaration needs all of: heard before arriving at this line but after
            // arriving at the previous one, same label, previous line lower, needing declarations,
            // advanced from and still short. Goal 2 with 1 said becomes 2 said on the previous
            // line.
            outcome = new SanctifyResult("late", sanctify.previousLine, Math.max(1, sanctify.previousGoal), sanctify.previousProgress);
        } else if (!sanctify.hasGoal) {
            outcome = new SanctifyResult("no_name", sanctify.index, 0, 0);
        } else if (sanctify.progress >= Math.max(1, sanctify.goal)) {
            // Past the goal, extra declarations count as repeats and mark the row as having
            // extras.
            sanctify.repeats++;
            outcome = new SanctifyResult("repeat", sanctify.index, Math.max(1, sanctify.goal), sanctify.progress);
        } else {
            sanctify.progress++;
            outcome = new SanctifyResult("accepted", sanctify.index, Math.max(1, sanctify.goal), sanctify.progress);
        }
        String state = outcome.state, message;
        switch (state) {
            case "repeat":
                core.markExtra(outcome.line);
                message = "בשורה " + outcome.line + " כל השמות כבר נאמרו. האמירה הנוספת נרשמה.";
                break;
            case "off":
                message = "אישור קידוש השם בקול כבוי בהעדפות. האמירה נשמעה ולא נרשמה.";
                break;
            case "no_name":
                message = "בשורה " + outcome.line + " אין שם קודש מסומן. האמירה לא נרשמה.";
                break;
            case "idle":
                message = "אין תוכנית פתוחה. האמירה לא נרשמה.";
                break;
            case "late":
                // A late declaration reclassifies the previous line; once it has all it needs, its
                // miss card and pending missed clip are dropped.
                core.classify(outcome.line, outcome.said, outcome.needed);
                if (outcome.remaining() == 0) {
                    if (sanctifyMissEvent != null && sanctifyMissEvent.optInt("line") == outcome.line)
                        sanctifyMissEvent = null;
                    sanctifyMissClip = null;
                }
                message = "לשם קדושת השם נרשם לשורה " + outcome.line + ". האמירה נשמעה לפני הסימון." + (outcome.remaining() > 0 ? " נותרו " + outcome.remaining() + " אמירות בשורה הזאת." : "");
                break;
            default:
                if (outcome.remaining() > 0)
                    message = "לשם קדושת השם נרשם (" + outcome.said + " מתוך " + outcome.needed + ") לשורה " + outcome.line + ". יש בה עוד שם נפרד.";
                else
                    message = "לשם קדושת השם נרשם לשורה " + outcome.line + ".";
                break;
        }
        // The card is updated only when a declaration counted and the card shows the watched line.
        if (sanctifyEvent != null && outcome.counted() && sanctifyEvent.optInt("line") == sanctify.index)
            try {
                sanctifyEvent.put("declared", sanctify.goalReached()).put("said", sanctify.progress);
            } catch (Exception ignored) {
            }
        // Counted declarations play a next cue while names remain and an ok cue when the line is
        // complete.
        if (state.equals("accepted") || state.equals("late"))
            play(outcome.remaining() > 0 ? "sanctify_next" : "sanctify_ok", false, null, null);
        revision++;
        note(message);
        persist();
        return new SanctifyReply(outcome.counted() ? "success" : "ignored", message, "");
    }

    private synchronized void noteAndRevise(String value) {
        if (value != null && !value.isEmpty())
            note(value);
        revision++;
    }

    /** A sensor reading from the monitor goes into the running program's context. */
    static void relayCreateEvent(WritingService service, SensorReading reading, String address, long receivedAt) {
        service.feedWritingContext(reading, address, receivedAt);
    }

    /** The beep stands in for a clip: when it ends, output stops and the queue goes on. */
    static void relayToneDone(WritingService service, ToneGenerator generator, Runnable onDone) {
        // A callback from a tone that was already replaced does nothing.
        if (service.tone != generator) return;
        service.toneDone = null;
        service.stopAnnouncementOutput();
        onDone.run();
    }

    private void announcementCompleted(MediaPlayer started, Runnable onDone, MediaPlayer finished) {
        // A callback from a player that was already replaced or released does nothing.
        if (player != started || finished != started) return;
        stopAnnouncementOutput();
        onDone.run();
    }

    private boolean announcementFailed(MediaPlayer started, Runnable onFailed, MediaPlayer failed, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        if (player == started && failed == started) {
            stopAnnouncementOutput();
            onFailed.run();
        }
        return true;
    }

    /** Rethrows any throwable unchanged, checked or not; the return type lets a caller write throw. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Readings count only while the program runs; each is stamped with the written time so far.
     */
    private synchronized void feedWritingContext(SensorReading reading, String error, long usedAt) {
        if (!core.active || core.finished)
            return;
        writingContext.add(reading, error, usedAt, core.totalAt(now()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the pause and resume notification actions are handled; START_NOT_STICKY means the
        // system does not recreate the service after killing it.
        if (intent != null && "pause".equals(intent.getAction()))
            command("pause", new JSONObject());
        if (intent != null && "resume".equals(intent.getAction()))
            command("resume", new JSONObject());
        return START_NOT_STICKY;
    }

    final long now() {
        // Monotonic time since boot, sleep included, so durations do not move when the wall clock
        // is changed.
        return SystemClock.elapsedRealtime();
    }

    private String lineNote() {
        // The line just closed is startLine plus rows minus one: startLine 10 with 3 rows gives
        // 12, shown page-relative.
        int line = core.startLine + core.rows.size() - 1;
        return "שורה " + shown(line) + " נשמרה" + (core.rows.size() > 0 && core.isPartialAt(core.rows.size() - 1) ? " · שורה לא מלאה" : "") + missSuffix(line);
    }

    /**
     * Moves the sanctify watch to the open row and returns the reminder clip for it, or null; with
     * allowSpeech false the card is still updated but there is no vibration or sound.
     */
    private String lineCue(boolean allowSpeech) {
        // Without a program the watch and card are cleared.
        if (core.id.isEmpty()) {
            announcedLine = "";
            sanctifyEvent = null;
            watchSanctify(0, false, 0, allowSpeech);
            return null;
        }
        JSONObject row;
        int line;
        boolean holy;
        int needed;
        row = position();
        line = row.optInt("line");
        // A finished program has no open row, so nothing is holy; on a holy line needed is at
        // least 1.
        holy = !core.finished && row.optBoolean("holy");
        needed = holy ? Math.max(1, row.optInt("needed", 1)) : 0;
        watchSanctify(line, holy, needed, allowSpeech);
        if (core.finished) {
            announcedLine = "";
            sanctifyEvent = null;
            return null;
        }
        // When the scroll knows the line, partial follows whether it is a full line.
        if (row.optBoolean("known"))
            core.currentPartial = !row.optBoolean("full", true);
        String currentLine = core.id + ":" + line;
        // Only a new holy line gets a card and reminder; a line without names clears the card, and
        // the same line again returns null without repeating.
        if (!holy || currentLine.equals(announcedLine)) {
            if (!holy)
                sanctifyEvent = null;
            return null;
        }
        announcedLine = currentLine;
        try {
            sanctifyEvent = new JSONObject()
                    .put("line", line)
                    .put("names", row.optJSONArray("names"))
                    .put("text", row.optString("text"))
                    .put("page", row.optString("atPage", core.page))
                    .put("atLine", row.optInt("atLine", line))
                    .put("at", System.currentTimeMillis())
                    .put("required", sanctify.active)
                    .put("declared", sanctify.goalReached())
                    .put("needed", needed)
                    .put("said", sanctify.progress)
                    .put("groups", row.optJSONArray("groups"))
                    .put("safek", row.optBoolean("safek"))
                    .put("safekNames", row.optJSONArray("safekNames"))
                    .put("mixed", row.optBoolean("mixed"))
                    .put("notes", row.optJSONArray("notes"));
        } catch (Exception ignored) {
        }
        revision++;
        // The reminder vibrates when vibration is on, but its clip is skipped under a silent
        // alert.
        if (allowSpeech && settings.optBoolean("sanctifyReminder", true)) {
            vibrate(new long[]{0, 120, 90, 120});
            return silentAlert() ? null : sanctifyClip(row, sanctify.active);
        }
        return null;
    }

    private String missSuffix(int line) {
        // The suffix applies only to the line of a miss card that has not expired.
        return sanctifyMissEvent != null && sanctifyMissEvent.optInt("line") == line && now() < sanctifyMissExpiresAt ? " · בלי אמירת לשם קדושת השם" : "";
    }

    private boolean isEntered(String id) {
        // The first journal entry with the id decides; an unknown id is not entered.
        for (int i = 0; i < history.length(); i++) {
            JSONObject old = history.optJSONObject(i);
            if (old != null && old.optString("id").equals(id))
                return "entered".equals(old.optString("mode"));
        }
        return false;
    }

    private void note(String value) {
        // Each notice is stamped with wall time and bumps revision, even when the text repeats.
        notice = value;
        noticeAt = System.currentTimeMillis();
        revision++;
    }

    /**
     * Points the plan at where a project should continue and returns a label with that line, or an
     * empty string when no point is found. A running session uses its own start; otherwise the
     * latest program of the project with rows is advanced past them.
     */
    private String followProject(String id) {
        try {
            JSONObject plan = settings.optJSONObject("plan");
            if (plan == null)
                plan = new JSONObject();
            String page = "";
            int line = 1;
            if (hasSession()) {
                page = core.page;
                line = core.startLine;
            } else {
                String wanted = id == null ? "" : id;
                JSONObject source = null;
                for (int i = 0; i < history.length(); i++) {
                    JSONObject old = history.optJSONObject(i);
                    if (old == null || !JournalCodec.projectIdOf(old).equals(wanted))
                        continue;
                    JSONArray rows = old.optJSONArray("rows");
                    if (rows == null || rows.length() == 0)
                        continue;
                    // Among programs of the project, the latest endedAt wins, using startedAt when
                    // endedAt is missing; on a tie the later journal entry wins.
                    if (source != null) {
                        long completedAt = old.optLong("endedAt", 0);
                        if (completedAt <= 0)
                            completedAt = old.optLong("startedAt", 0);
                        long chosenAt = source.optLong("endedAt", 0);
                        if (chosenAt <= 0)
                            chosenAt = source.optLong("startedAt", 0);
                        if (completedAt < chosenAt)
                            continue;
                    }
                    source = old;
                }
                if (source == null)
                    return "";
                JSONArray rows = source.optJSONArray("rows");
                JSONObject next = scroll.advance(source.optString("page", ""), source.optInt("startLine", 1), rows == null ? 0 : rows.length());
                if (next == null)
                    return "";
                page = next.optString("page", "");
                line = next.optInt("line", 1);
            }
            // The stored start line is clamped to 1..1000, and a null page is stored as empty.
            settings.put("plan", new JSONObject(plan.toString()).put("page", page == null ? "" : page).put("startLine", Math.max(1, Math.min(1000, line))));
            revision++;
            return "שורה " + line;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Parses a JSON object, turning any malformed text into an empty object.
     */
    private JSONObject object(String value) {
        try {
            return new JSONObject(value);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Returns the holy names recorded for an absolute line, or an empty array when the page or
     * line is unknown.
     */
    private JSONArray lineNames(int line) {
        Location location = scroll.locate(line, core.page);
        PageEntry page = scroll.findPage(location.page);
        LineEntry names = page == null ? null : (LineEntry) page.rows.get(location.line);
        return names == null ? new JSONArray() : new JSONArray(names.names);
    }

    private boolean markedMistake(int line) {
        // The index one past the stored segments is the open line, read from currentMistake without
        // the lock.
        if (line == core.rows.size())
            return core.currentMistake;
        PacedMeter core = this.core;
        // Stored row flags are read under the meter's lock; indexes outside the stored rows are
        // not mistakes.
        synchronized (core) {
            return line >= 0 && line < core.rowMistake.size() && core.rowMistake.get(line);
        }
    }

    private JSONObject breakJSON() throws JSONException {
        // due is reported only while a session runs.
        return new JSONObject().put("intervalMs", breaks.durationMillis).put("nextAt", breaks.deadline).put("due", breaks.pending && hasSession());
    }

    /**
     * Serializes core with the break reminder and context; on failure it returns an empty object,
     * which persist saves as no current program.
     */
    private JSONObject coreJSON() {
        try {
            JSONObject out = JournalCodec.programToJson(core, now());
            out.put("breakReminder", breakJSON());
            out.put("context", writingContext.toJson(out.getLong("elapsed")));
            return out;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Rebuilds the screen copy when history is a different array or its length changed; a journal
     * change shows up on screen only when it does one of those.
     */
    private JSONArray journalForScreen() throws JSONException {
        if (screenHistorySource != history || screenHistoryCount != history.length()) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < history.length(); i++)
                out.put(screenRecord(history.getJSONObject(i)));
            screenHistory = out;
            screenHistorySource = history;
            screenHistoryCount = history.length();
        }
        return screenHistory;
    }

    public synchronized boolean voiceSettingOn() {
        return voiceControl.enabled;
    }

    /**
     * Saves, stops the ticker and every sound, stops the sensor and engine, releases the wake lock
     * and clears instance.
     */
    @Override
    public synchronized void onDestroy() {
        persist();
        handler.removeCallbacks(ticker);
        stopCountdownAudio();
        stopMinuteBell();
        announcements.reset();
        if (sensor != null)
            sensor.runOnMain(sensor::stop);
        if (voice != null)
            voice.close();
        if (wake.isHeld())
            wake.release();
        instance = null;
        super.onDestroy();
    }

    /**
     * Resolves the saved plan's page and start line through lineDetails, or returns an empty
     * object.
     */
    private JSONObject plannedPosition() {
        try {
            JSONObject plan = settings.optJSONObject("plan");
            if (plan == null)
                return new JSONObject();
            String page = plan.optString("page", "");
            int startLine = plan.optInt("startLine", 1);
            PacedMeter planned = new PacedMeter();
            planned.page = page != null ? page : "";
            planned.startLine = Math.max(1, startLine);
            return scroll.lineDetails(planned);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Adds the live flags of the open row to the scroll's details; manual is true when the line is
     * unknown or full.
     */
    private JSONObject position() {
        try {
            JSONObject row = scroll.lineDetails(core);
            return row
                    .put("partial", core.currentPartial)
                    .put("manual", !row.optBoolean("known") || row.optBoolean("full"))
                    .put("mistake", core.currentMistake)
                    .put("mistakeNote", core.currentMistakeNote);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Returns five entries, padding missing templates with empty strings, so callers can set any
     * slot 0..4.
     */
    private List<String> sanctifyTemplates() {
        ArrayList<String> out = new ArrayList<>();
        JSONArray configured = settings.optJSONArray("sanctifyTemplates");
        for (int i = 0; i < 5; i++)
            out.add(configured == null ? "" : configured.optString(i, ""));
        return out;
    }

    /**
     * Declarations are required only while both the setting and voice control are on.
     */
    private boolean sanctifyRequired() {
        return settings.optBoolean("sanctifyConfirm", true) && voiceControl.enabled;
    }

    private boolean silentAlert() {
        return settings.optString("alert", "voice").equals("silent");
    }

    private void vibrate(long[] pattern) {
        if (!settings.optBoolean("vibration", true))
            return;
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator())
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
    }
    /**
     * Picks the reminder clip: mixed first, then safek, then multi when more than one name is
     * needed, else the plain clip; extra adds -say. needed 2 with extra gives
     * sanctify-multi-say.mp3.
     */
    private String sanctifyClip(JSONObject review, boolean extra) {
        String clip = review.optBoolean("mixed") ? "sanctify-mixed" :
                review.optBoolean("safek") ? "sanctify-safek" :
                        review.optInt("needed", 1) > 1 ? "sanctify-multi" : "sanctify";
        return clip + (extra ? "-say" : "") + ".mp3";
    }
    /**
     * Turns an absolute line into its number on the program's page; without a page, or on failure,
     * the absolute number is used.
     */
    private int shown(int absolute) { try { return core.page.isEmpty() ? absolute : scroll.locate(absolute, core.page).line; } catch (Exception ignored) { return absolute; } }
    /**
     * Puts the pending miss clip before the given clip and clears it, so it plays once.
     */
    private String[] cues(String last) { String[] out = {sanctifyMissClip, last}; sanctifyMissClip = null; return out; }
    /**
     * When marked is false, the message says the mark was removed.
     */
    private String mistakeMessage(int line, boolean marked, String note) { return marked ? note.isEmpty() ? "שורה " + line + " סומנה כשורה שנעשתה בטעות." : "שורה " + line + " סומנה כטעות: " + note : "סימון הטעות בשורה " + line + " הוסר."; }

    /**
     * Cuts the bell and restarts minute tracking for the row at the given time.
     */
    private void resetRowMinute(long time) {
        stopMinuteBell();
        String key = minuteKey();
        minutes.reset(core.unpaidAt(time), key);
    }

    /**
     * Handles rows closed by the pace timer: records, end of program, or the line cue with a
     * notice for the last closed row, a break check and a save.
     */
    private void timerCrossed(int lines) {
        if (lines <= 0) return;
        resetRowMinute(now());
        String alarm = checkRecords();
        revision++;
        if (core.finished) { lineCue(false); ended(alarm); }
        else {
            play("line", alarm, cues(lineCue(true)));
            int reached = shown(core.startLine + core.rows.size() - 1);
            note("הסתיים זמן שורה " + reached + missSuffix(core.startLine + core.rows.size() - 1));
            checkBreak();
            persist();
        }
    }

    /**
     * Loads a journal program into core and resets what depends on it: voice off, minute tracking,
     * records, sanctify cards and a break timer with no due reminder.
     */
    private void restoreEditedProgram(JSONObject edited) {
        core = JournalCodec.programFromJson(edited);
        writingContext = SensorLog.fromJson(edited.optJSONObject("context"), core.baseCount);
        diagnostic = false;
        voiceControl.suspended = false;
        setVoice(false);
        clearVoiceFeedback();
        resetRowMinute(now());
        rebaseRecords();
        announcedLine = "";
        sanctifyEvent = null;
        sanctifyMissEvent = null;
        sanctifyMissClip = null;
        lineCue(false);
        breaks.setMinutes(settings.optInt("breakEveryMinutes", 0), core.baseCount);
        breaks.pending = false;
    }

    /**
     * Moves a finished program into the journal once: a program already there is not added again,
     * and a finished row edit is staged instead.
     */
    private void ended(String alarm) {
        if (core.id.isEmpty() || !core.finished) return;
        voiceControl.resetConfirmation();
        if (rowRevision != null) { stageRowEdit(core.lastTime, core.endedAt); return; }
        stopMinuteBell();
        for (int i = 0; i < history.length(); i++)
            if (history.optJSONObject(i) != null && history.optJSONObject(i).optString("id").equals(core.id)) return;
        breaks.pending = false;
        history.put(coreJSON());
        // The plan advances past this program's rows before the finish cue plays.
        advancePlan();
        play("finish", false, alarm, cues(null));
        diagnostic = false;
        setVoice(false);
        note("הכתיבה נשמרה ביומן. אפשר להתחיל תוכנית חדשה");
        persist();
        updatePower();
    }

    /**
     * Advances the plan only when it still starts where this program started, so a plan the user
     * moved is left alone.
     */
    private void advancePlan() {
        try {
            JSONObject plan = settings.optJSONObject("plan");
            if (plan == null || core.rows.isEmpty()
                    || !plan.optString("page", "").equals(core.page)
                    || plan.optInt("startLine", 1) != core.startLine) return;
            JSONObject next = scroll.advance(core.page, core.startLine, core.rows.size());
            if (next == null) return;
            settings.put("plan", new JSONObject(plan.toString()).put("page", next.optString("page")).put("startLine", next.optInt("line")));
            revision++;
        } catch (Exception ignored) { }
    }

    /**
     * Moves a start payload to the continuation point found in the journal, if any, and keeps the
     * saved plan in step.
     */
    private void continueAfterLast(JSONObject empty) {
        try {
            JSONObject plan = settings.optJSONObject("plan");
            JSONObject last = JournalCodec.continuationPoint(history, empty.optString("page", ""), empty.optInt("startLine", 1),
                    plan == null ? 0 : plan.optLong("setAt"), this::lookupPage);
            if (last == null) return;
            empty.put("page", last.optString("page", "")).put("startLine", last.optInt("line", 1));
            if (plan != null) settings.put("plan", new JSONObject(plan.toString()).put("page", last.optString("page", "")).put("startLine", last.optInt("line", 1)));
        } catch (Exception ignored) { }
    }

    private JSONObject lookupPage(String label, int startLine, int line) throws JSONException {
        // Matches the lookup signature that continuationPoint takes.
        return scroll.advance(label, startLine, line);
    }

    private void rebaseRecords() {
        // Drops queued cues and the praise card, then rebuilds the ledger from the journal and
        // drafts.
        announcements.reset();
        recordEvent = null;
        if (records != null) records.rebuild(allProjectRecords(), rowRevision == null ? core : new PacedMeter());
    }

    public synchronized String exportBackup() throws JSONException {
        return JournalCodec.exportBackup(history, projects, System.currentTimeMillis());
    }

    /**
     * Parses and previews a backup without applying it; earlier staging is cleared first, so a
     * failed parse leaves nothing pending. Adding 3 of 5 programs reports added 3, duplicates 2,
     * total 5.
     */
    public synchronized void stageRestore(String json) throws JSONException {
        pendingRestore = null;
        pendingProjects = null;
        restorePreview = null;
        if (!canRestore()) throw new JSONException("active program");
        JSONArray staged = JournalCodec.parseBackup(json);
        JSONArray afterSessions = JournalCodec.mergeHistory(history, projectDrafts, staged);
        pendingProjects = JournalCodec.projectsFromBackup(json);
        JSONArray afterProjects = JournalCodec.mergeProjects(projects, pendingProjects);
        int projectsAdded = afterProjects.length() - projects.length();
        int added = afterSessions.length() - history.length();
        restorePreview = new JSONObject().put("projectsAdded", projectsAdded).put("added", added)
                .put("duplicates", staged.length() - added).put("total", staged.length());
        pendingRestore = staged;
        revision++;
    }

    private boolean hasProjectDraft(String id) {
        // True when any parked draft belongs to the project id.
        for (int i = 0; i < projectDrafts.length(); i++) {
            JSONObject draft = projectDrafts.optJSONObject(i);
            if (draft != null && JournalCodec.projectIdOf(draft).equals(id)) return true;
        }
        return false;
    }

    private JSONArray allProjectRecords() {
        // Journal entries followed by drafts, the set the ledger counts.
        JSONArray out = new JSONArray();
        for (int i = 0; i < history.length(); i++) out.put(history.opt(i));
        for (int i = 0; i < projectDrafts.length(); i++) out.put(projectDrafts.opt(i));
        return out;
    }

    /**
     * A session is a program with an id that has not finished.
     */
    private boolean hasSession() { return !core.id.isEmpty() && !core.finished; }

    private boolean microphoneAllowed() {
        return checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
    }
    final void clearVoiceFeedback() {
        lastHeard = "";
        voiceOutcome = "";
        voiceFeedback = "";
        voiceResultAt = 0L;
        voiceLatencyMs = 0L;
        voiceResponseMs = 0L;
    }
    private void micDenied() {
        // Turns voice off and stores that, then sets the permission status after setVoice so it is
        // not overwritten.
        voiceControl.enabled = false; diagnostic = false;
        try { settings.put("voiceEnabled", false); } catch (Exception ignored) { }
        setVoice(false); voicePhase = "permission";
        voiceStatus = "אין הרשאה למיקרופון"; voiceOutcome = "error";
        voiceFeedback = "אפשר גישה למיקרופון בהרשאות האפליקציה, ואז לחץ על בדיקה.";
        voiceResultAt = System.currentTimeMillis(); }

    public synchronized void suspendVoice(Runnable ready) {
        // ready runs once the engine has stopped, or is posted to the main thread when no engine
        // exists.
        if (voice != null) { voice.stop(); voice.whenStopped(ready); }
        else handler.post(ready);
    }

    public synchronized void resumeVoice() { syncVoice(); }

    public synchronized void attachUi() {
        // Called when the activity attaches; drops a pending confirmation, suspended mode and any
        // test.
        voiceControl.resetConfirmation();
        voiceControl.suspended = false;
        diagnostic = false;
        if (voice != null) voice.cancelTest(); }

    private void promote(boolean microphone) {
        // Chooses foreground service types by platform level: microphone from API 30 when asked,
        // special use from 34, connected device from 29 when a sensor is chosen and permitted.
        int type = Build.VERSION.SDK_INT >= 30 && microphone ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
        if (Build.VERSION.SDK_INT >= 34) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        if (Build.VERSION.SDK_INT >= 29 && sensor != null && !sensor.getState().optString("device").isEmpty()
                && BleSensorMonitor.missingPermissions(this).length == 0)
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
        if (Build.VERSION.SDK_INT >= 29) InsetsHelper.startForegroundCompat(this, notification(), type);
        else startForeground(FOREGROUND_ID, notification());
        foreground = true;
    }

    private void stopCountdownAudio() {
        if (countdownPlayer == null) return;
        try { countdownPlayer.release(); } catch (Exception ignored) { }
        countdownPlayer = null;
    }

    private void prepareCountdownAudio() {
        // Prepares but does not start the countdown clip; volume 0 leaves no player, and any
        // failure releases it.
        stopCountdownAudio();
        stopMinuteBell();
        announcements.reset();
        int volume = settings.optInt("volume", 80);
        if (volume <= 0) return;
        try {
            countdownPlayer = new MediaPlayer();
            countdownPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            AssetFileDescriptor asset = getAssets().openFd("audio/countdown.wav");
            countdownPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            asset.close();
            float gain = volume / 100f;
            countdownPlayer.setVolume(gain, gain);
            countdownPlayer.prepare();
            countdownPlayer.setOnErrorListener((broken, what, extra) -> { stopCountdownAudio(); return true; });
        } catch (Exception ignored) { stopCountdownAudio(); }
    }

    /**
     * Shorthands: praise clip only, praise clip with queued cues, and the always flag only.
     */
    private void play(String file, String fallback) { play(file, false, fallback, null); }
    private void play(String file, String fallback, String[] queued) { play(file, false, fallback, queued); }
    private void play(String file, boolean extraTone) { play(file, extraTone, null, null); }

    private void guardAnnouncement(long bellMs, long tailMs, String text) {
        // Arms suppression for bellMs plus tailMs from now, here and in the engine.
        announcementGuardUntil = now() + bellMs + tailMs;
        if (voice != null) voice.suppress(bellMs, tailMs, text);
    }

    final void stopAnnouncementOutput() {
        // Releases every announcement output and re-arms only the tail guard, once, after an
        // audible cue.
        if (toneDone != null) { handler.removeCallbacks(toneDone); toneDone = null; }
        MediaPlayer old = player; player = null; if (old != null) { try { old.release(); } catch (Exception ignored) { } }
        if (tone != null) { try { tone.release(); } catch (Exception ignored) { } tone = null; }
        if (announcementAudible) { announcementAudible = false; guardAnnouncement(0, ANNOUNCEMENT_GUARD_MS, ""); }
    }

    private boolean minuteBellEnabled() {
        // The bell needs its setting on, a non-silent alert and a positive combined volume.
        return settings.optBoolean("minuteBell", true) && !settings.optString("alert", "voice").equals("silent")
                && minuteBellVolume() > 0f;
    }

    // Overall volume scaled by the bell's own share, both clamped to 0..100.
    private float minuteBellVolume() {
        // Volume 80 with a bell share of 25 gives 0.8 × 0.25 = 0.2; a setting of 150 counts as
        // 100.
        return Math.max(0, Math.min(100, settings.optInt("volume", 80))) / 100f
                * Math.max(0, Math.min(100, settings.optInt("minuteBellVolume", 25))) / 100f;
    }

    private void stopMinuteBell() {
        // Clears the field before releasing, so the listeners' identity checks fail for the old
        // player.
        MediaPlayer old = minuteBellPlayer; minuteBellPlayer = null;
        if (old != null) try { old.release(); } catch (Exception ignored) { }
        if (minuteBellAudible) { minuteBellAudible = false; guardAnnouncement(0, ANNOUNCEMENT_GUARD_MS, ""); }
    }

    private void playMinuteBell(boolean force) {
        // force skips only the setting check; zero volume or a queued announcement still blocks
        // the bell.
        if (!(force || minuteBellEnabled()) || minuteBellVolume() <= 0f || announcements.hasRemaining()) return;
        stopMinuteBell();
        try {
            MediaPlayer bell = new MediaPlayer();
            minuteBellPlayer = bell;
            bell.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            try (AssetFileDescriptor asset = getAssets().openFd("audio/minute-bell.wav")) {
                bell.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
            // Listeners take the service lock and act only if this bell is still the current one.
            bell.setOnCompletionListener(done -> { synchronized (this) { if (minuteBellPlayer == bell) stopMinuteBell(); } });
            bell.setOnErrorListener((broken, what, extra) -> {
                synchronized (this) { if (minuteBellPlayer == bell) stopMinuteBell(); }
                return true;
            });
            bell.setVolume(minuteBellVolume(), minuteBellVolume());
            bell.prepare();
            minuteBellAudible = true;
            // Suppression covers the bell's duration plus the tail.
            guardAnnouncement(bell.getDuration(), ANNOUNCEMENT_GUARD_MS, "");
            bell.start();
        } catch (Exception ignored) { stopMinuteBell(); }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    public SubscriptionManager subscriptions() { return null; }
}
