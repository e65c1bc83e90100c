package il.fendano.app;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WritingService extends Service {
    private long announcementGuardUntil;
    boolean diagnostic;
    private boolean foreground;
    private JSONArray history;
    int micLevel;
    private RecordLedger records;
    int revision;
    private RowEdit rowRevision;
    private JSONObject settings;
    /** The activity's view-only refresh callback. */
    private Runnable uiRefresh;
    private VoiceEngine voice;
    boolean voiceWanted;
    private PacedMeter core = new PacedMeter();
    private SensorLog writingContext = new SensorLog();
    private JSONArray projects = new JSONArray();
    private JSONArray projectDrafts = new JSONArray();
    private final Timer breaks = new Timer();
    private final TimeTracker minutes;
    private final AnnouncementQueue announcements;
    String voiceStatus;
    String voicePhase;
    String voiceOutcome;
    String voiceFeedback;
    final RecitationController voiceControl;
    private PageIndex scroll;
    /** Cached catalogue of the scroll, so the picker can populate without re-parsing the asset. */
    private JSONArray scrollCatalogue;
    private final SessionProgress sanctify;
    private JSONObject licenseStore;

    /**
     * Settings load first because later steps read them; the session must be restored before the
     * row edit and the records, which depend on it.
     */
    private void loadState() {
        SharedPreferences preferences = getSharedPreferences("fendano", MODE_PRIVATE);
        JSONObject stored = object(preferences.getString("settings", "{}"));
        settings = stored;
        // Nothing saved yet: no history and no open session.
        boolean freshInstall = "[]".equals(preferences.getString("history", "[]").trim())
                && object(preferences.getString("current", "{}")).optString("id", "").isEmpty();
        boolean defaultsApplied = false;
        // The marker makes this block run at most once per stored settings object: 1 when defaults
        // were applied, 0 otherwise.
        if (stored != null && !stored.has("firstRunDefaults")) {
            try {
                // Defaults go only to a truly fresh install; existing users get marker 0 and keep
                // their values.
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
        if (!preferences.contains("settings") || defaultsApplied) {
            preferences.edit().putString("settings", settings.toString()).apply();
        }
        try {
            if (!settings.has("sanctifyConfirm")) {
                settings.put("sanctifyConfirm", true);
            }
        } catch (Exception ignored) {
        }
        licenseStore = object(preferences.getString("license", "{}"));
        voiceControl.enabled = settings.optBoolean("voiceEnabled", false);
        sanctify.required = sanctifyRequired();
        applyVoicePrefs();
        if (voiceControl.enabled) {
            voiceStatus = "\u05de\u05d5\u05db\u05df \u05dc\u05d4\u05d0\u05d6\u05e0\u05d4 \u05d1\u05db\u05ea\u05d9\u05d1\u05d4";
            voicePhase = "ready";
        }
        try {
            history = new JSONArray(preferences.getString("history", "[]"));
        } catch (Exception e) {
            history = new JSONArray();
        }
        try {
            projects = JsonCodec.normalizeProjects(new JSONArray(preferences.getString("projects", "[]")));
            projectDrafts = new JSONArray(preferences.getString("projectDrafts", "[]"));
        } catch (Exception e) {
            note("\u05dc\u05d0 \u05e0\u05d9\u05ea\u05df \u05dc\u05e7\u05e8\u05d5\u05d0 \u05d0\u05ea \u05e8\u05e9\u05d9\u05de\u05ea \u05d4\u05e4\u05e8\u05d5\u05d9\u05e7\u05d8\u05d9\u05dd.");
        }
        JSONObject current = object(preferences.getString("current", "{}"));
        if (current.has("id") && !current.optString("id").isEmpty()) {
            core = JsonCodec.readSession(current);
            // A session that was still running when the process died counts as interrupted.
            if (current.optBoolean("running") && !core.finished) {
                int interruptions = core.interruptions;
                // Bumps the interruption count once per unclean exit; a count already at
                // Integer.MAX_VALUE or negative is left unchanged.
                if (interruptions >= 0 && interruptions < Integer.MAX_VALUE) {
                    core.interruptions = interruptions + 1;
                }
            }
            writingContext = SensorLog.restore(current.optJSONObject("context"), core.baseCount);
            if (!core.finished) {
                note("\u05d4\u05ea\u05d5\u05db\u05e0\u05d9\u05ea \u05e2\u05d3\u05d9\u05d9\u05df \u05e4\u05ea\u05d5\u05d7\u05d4. \u05dc\u05d7\u05e5 \u05e2\u05dc \u05de\u05de\u05e9\u05d9\u05db\u05d9\u05dd \u05dc\u05db\u05ea\u05d5\u05d1 \u05db\u05d3\u05d9 \u05dc\u05d4\u05de\u05e9\u05d9\u05da \u05de\u05d0\u05d5\u05ea\u05d4 \u05e0\u05e7\u05d5\u05d3\u05d4.");
            }
        }
        try {
            String row = preferences.getString("rowRevision", "");
            if (!row.isEmpty()) {
                // Restoring the row edit needs the session read just above; if it fails, that
                // session is dropped too and the meter starts blank.
                rowRevision = RowEdit.restore(new JSONObject(row), core);
            }
        } catch (Exception e) {
            note("\u05d8\u05d9\u05d5\u05d8\u05ea \u05d4\u05ea\u05d5\u05e1\u05e4\u05ea \u05dc\u05d0 \u05e9\u05d5\u05d7\u05d6\u05e8\u05d4. \u05d4\u05ea\u05d5\u05db\u05e0\u05d9\u05ea \u05d4\u05de\u05e7\u05d5\u05e8\u05d9\u05ea \u05e2\u05d3\u05d9\u05d9\u05df \u05d1\u05d9\u05d5\u05de\u05df.");
            core = new PacedMeter();
        }
        // Built once; any failure leaves records null, which later code must tolerate.
        if (records == null) {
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
                // Clamped to the minutes of one day: 1500 becomes 1439 and -5 becomes 0.
                records.dayStartMinutes = Math.max(0, Math.min(1439, settings.optInt("dayStartMinutes", 0)));
                // While a row edit is pending, records rebuild from a blank meter so the
                // unconfirmed addition never counts toward any record.
                records.rebuild(allProjectRecords(), rowRevision == null ? core : new PacedMeter());
            } catch (Exception e) {
                records = null;
            }
        }
        try {
            String json;
            // Only an IOException on the plain asset triggers the fallback; a parse failure of
            // either copy yields the empty index below.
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
                AssetCipher cipher = new AssetCipher(this);
                byte[] plain;
                try (InputStream in = cipher.context.getAssets().open("data/amudim.json.enc")) {
                    plain = cipher.decrypt(AssetCipher.readAll(in));
                }
                json = new String(plain, "UTF-8");
            }
            scroll = PageIndex.parse(json);
            scrollCatalogue = scroll.catalogue();
        } catch (Exception e) {
            scroll = new PageIndex();
            scrollCatalogue = new JSONArray();
        }
        breaks.setMinutes(settings.optInt("breakEveryMinutes", 0), core.baseCount);
        JSONObject reminder = current.optJSONObject("breakReminder");
        if (reminder != null && breaks.intervalMs > 0L) {
            long interval = reminder.optLong("intervalMs");
            // A saved reminder only applies if the interval setting has not changed since.
            if (interval == breaks.intervalMs) {
                breaks.nextAt = reminder.optLong("nextAt", breaks.nextAt);
                breaks.due = reminder.optBoolean("due");
            }
        }
        String key = minuteKey();
        minutes.reset(core.unpaidAt(now()), key);
    }

    private void startRowEdit(long startedAt, long clockStartedAt) {
        if (voice != null) { voice.stop(); voice.cancelTest(); }
        announcements.reset();
        final RowEdit edit = rowRevision;
        PacedMeter row = new PacedMeter();
        // The edit and the new meter share one fresh id, which ties the saved addition to this
        // measurement.
        edit.sessionId = row.id = UUID.randomUUID().toString();
        JSONObject source = edit.source;
        row.project = source.optJSONObject("project") == null ? "" : source.optJSONObject("project").toString();
        row.mode = "free";
        row.rows = 1;
        row.rowNumber = edit.lineNumber();
        row.label = source.optString("label");
        row.planned = false;
        // The base count carries over, so the row's counts continue from where the original
        // session left the line.
        row.baseCount = edit.baseCount;
        row.clockStart = clockStartedAt;
        row.start(startedAt, clockStartedAt);
        edit.ready = false;
        edit.stoppedAt = 0L;
        core = row;
        writingContext = new SensorLog();
        resetRowMinute(startedAt);
        rebaseRecords();
        // Break reminders are off for the length of a row edit.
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
        stopMinuteBell();
        if (settings.optBoolean("vibration", true)) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // A finish vibrates for 350 ms and every other cue for 100 ms.
                vibrator.vibrate(VibrationEffect.createOneShot(type.equals("finish") ? 350 : 100, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
        AnnouncementQueue announcements = this.announcements;
        String alert = settings.optString("alert", "voice");
        int volume = settings.optInt("volume", 80);
        boolean encouragement = settings.optBoolean("encouragement", true);
        boolean spokenPraise = settings.optBoolean("spokenPraise", true);
        synchronized (announcements) {
            announcements.reset();
            // A volume of 0 mutes even a call with always set.
            if (volume > 0 && (!"silent".equals(alert) || always)) {
                announcements.volume = Math.min(100, volume);
                // The good-luck cue plays its clip even in beep mode.
                announcements.beepOnly = "beep".equals(alert) && !"goodluck".equals(type);
                // A spoken praise clip replaces or follows the sound only for a known record clip.
                boolean speakPraise = encouragement && spokenPraise && !always && "voice".equals(alert)
                        && praiseClip != null
                        && praiseClip.matches("(?:(?:daily|speed|double|week|alltime)_record|(?:day|week)_best)_0[1-6]\\.mp3");
                if ("praise".equals(type)) {
                    if (!speakPraise) {
                        // The queue was already reset, so a praise with no speakable clip silences
                        // anything that was playing.
                        return;
                    }
                    announcements.queue = new String[]{praiseClip};
                } else if ("finish".equals(type)) {
                    announcements.queue = speakPraise ? new String[]{"finish.mp3", praiseClip} : new String[]{"finish.mp3"};
                } else if ("line".equals(type) || "marked".equals(type)) {
                    // For a line or a mark, a praise clip replaces the sound instead of following
                    // it.
                    announcements.queue = new String[]{speakPraise ? praiseClip : type + ".mp3"};
                } else if ("goodluck".equals(type)) {
                    announcements.queue = new String[]{"goodluck.mp3"};
                } else if ("sanctify_ok".equals(type)) {
                    announcements.queue = new String[]{"sanctify-ok.mp3"};
                } else if ("sanctify_next".equals(type)) {
                    announcements.queue = new String[]{"sanctify-next.mp3"};
                } else if ("sanctify_missed".equals(type)) {
                    announcements.queue = new String[]{"sanctify-missed.mp3"};
                } else {
                    return;
                }
                // Keywords are appended in order after the sound, skipping null or empty names;
                // one sound plus two keywords gives a queue of three.
                if (keywordNames != null) {
                    for (String keyword : keywordNames) {
                        if (keyword != null && !keyword.isEmpty()) {
                            String[] queue = announcements.queue;
                            String[] longer = new String[queue.length + 1];
                            System.arraycopy(queue, 0, longer, 0, queue.length);
                            longer[announcements.queue.length] = keyword;
                            announcements.queue = longer;
                        }
                    }
                }
                // Starts from index 0 with the generation read under the lock.
                announcements.playNext(0, announcements.generation);
            }
        }
    }

    private void setVoice(boolean enable) {
        voiceWanted = enable;
        if (enable) {
            try {
                promote(true);
                VoiceEngine engine = voice == null ? new VoiceEngine(this, new VoiceCallbacks(this)) : voice;
                voice = engine;
                // Runs in preview while control is suspended or there is no session.
                engine.preview(voiceControl.suspended || !hasSession());
                // Switches to confirmation while a command is pending for the current session.
                engine.confirmation(!voiceControl.pendingFor(core, now()).isEmpty());
                engine.sensitivity(settings.optInt("sensitivity", 65));
                engine.prompt(HebrewCommandClassifier.settings.text.isEmpty()
                        ? "" : HebrewCommandClassifier.settings.text + ".");
                engine.headsetMic(settings.optBoolean("headsetMic", true));
                // Passes the remaining guard window in milliseconds.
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
            // Demotes only while foreground and a session is active.
            if (foreground && core.active) promote(false);
        }
        updatePower();
        // Bumps the revision after every change so the UI redraws.
        revision++;
    }

    private void stageRowEdit(long now, long clockNow) {
        // Returns early on a repeat call, so a row is staged only once until startRowEdit clears
        // ready.
        if (rowRevision == null || rowRevision.ready) return;
        core.stopAt(now, clockNow);
        // Stays unfinished so the stopped row waits for the user to save it or measure it again.
        core.finished = false;
        core.lastCommand = "";
        core.lastCommandAt = 0L;
        rowRevision.ready = true;
        rowRevision.stoppedAt = clockNow;
        voiceControl.reset();
        stopMinuteBell();
        announcements.reset();
        diagnostic = false;
        voiceControl.suspended = false;
        setVoice(false);
        note("המדידה נעצרה. בדוק את התוספת ובחר אם לשמור או למדוד מחדש.");
    }

    public synchronized void setUiRefresh(Runnable refresh) { uiRefresh = refresh; }

    /**
     * Clears only the callback that is asked for, so an activity detaching late cannot remove one
     * that registered after it.
     */
    public synchronized void clearUiRefresh(Runnable refresh) {
        if (uiRefresh == refresh) uiRefresh = null;
    }

    final void refreshUi() {
        // A local copy, so the null check and the call use the same callback.
        Runnable uiRefresh = this.uiRefresh;
        if (uiRefresh != null) {
            uiRefresh.run();
        }
    }
}
