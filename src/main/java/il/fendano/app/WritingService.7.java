package il.fendano.app;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WritingService extends Service {
    public static volatile WritingService instance;
    final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wake;
    private VoiceEngine voice;
    private ScrollPositions scroll;
    private final Runnable ticker;
    private WritingCore core = new WritingCore();
    private ContextTracker writingContext = new ContextTracker();
    private JSONObject settings, recordEvent, sanctifyMissEvent, sanctifyEvent;
    private String sanctifyMissClip, announcedLine, notice;
    private long sanctifyMissExpiresAt, recordExpiresAt, noticeAt;
    private MotionSensor sensor;
    private final BreakSchedule breaks = new BreakSchedule();
    private final AnnouncementQueue announcements;
    private RecordQueue records;
    private final SanctifyState sanctify;
    private JSONArray history;
    final VoiceControl voiceControl;
    private RowRevision rowRevision;
    int revision;
    private JSONArray screenHistory, screenHistorySource;
    private int screenHistoryCount = -1;

    private String checkRecords() {
        if (records == null || rowRevision != null)
            return null;
        try {
            // A time zone change rebases the records instead of prompting, and so does any failure
            // below.
            if (!records.zoneId.equals(TimeZone.getDefault().getID())) {
                rebaseRecords();
                return null;
            }
            JSONObject next = records.nextPrompt(core);
            if (next == null || !settings.optBoolean("encouragement", true))
                return null;
            recordEvent = next;
            // Measured on the elapsed-realtime clock, so the prompt lasts 15 s regardless of
            // wall-clock changes.
            recordExpiresAt = now() + 15000L;
            revision++;
            return next.optString("audioFile", null);
        } catch (Exception e) {
            rebaseRecords();
        }
        return null;
    }

    private SanctifyReply heardSanctify(long heardAt) {
        SanctifyState sanctify = this.sanctify;
        SanctifyResult outcome;
        if (!sanctify.active) {
            outcome = new SanctifyResult("off", sanctify.index, 0, 0);
        } else if (sanctify.index < 1) {
            outcome = new SanctifyResult("idle", 0, 0, 0);
        } else if (heardAt > 0 && heardAt < sanctify.lateUntil && sanctify.previousHoly && sanctify.previousRequired
                && sanctify.previousSaid < Math.max(1, sanctify.previousNeeded)
                && sanctify.previousLabel.equals(sanctify.label) && sanctify.previousIndex < sanctify.index
                && heardAt >= sanctify.lateFrom) {
            // Still within the late period of the previous holy line: count it there.
            sanctify.previousSaid++;
            outcome = new SanctifyResult("late", sanctify.previousIndex, Math.max(1, sanctify.previousNeeded), sanctify.previousSaid);
        } else if (!sanctify.hasNames) {
            outcome = new SanctifyResult("no_name", sanctify.index, 0, 0);
        } else if (sanctify.progress >= Math.max(1, sanctify.needed)) {
            sanctify.repeats++;
            outcome = new SanctifyResult("repeat", sanctify.index, Math.max(1, sanctify.needed), sanctify.progress);
        } else {
            sanctify.progress++;
            outcome = new SanctifyResult("accepted", sanctify.index, Math.max(1, sanctify.needed), sanctify.progress);
        }
        String state = outcome.state, message;
        switch (state) {
            case "repeat":
                core.markSkipped(outcome.line);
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
                core.classify(outcome.line, outcome.said, outcome.needed);
                // Only a late saying that completes the previous line clears that line's miss
                // event. The miss clip is cleared whatever line it was for.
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
        // The open event is refreshed with current-line progress only for counted sayings and only
        // when it belongs to sanctify.index.
        if (sanctifyEvent != null && outcome.counted() && sanctifyEvent.optInt("line") == sanctify.index)
            try {
                sanctifyEvent.put("declared", sanctify.goalReached()).put("said", sanctify.progress);
            } catch (Exception ignored) {
            }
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
        // A non-empty value bumps revision twice, once here and once inside note.
        revision++;
    }

    private synchronized void feedWritingContext(Reading reading, String error, long usedAt) {
        // Readings outside an active, unfinished session are dropped.
        if (!core.active || core.finished)
            return;
        writingContext.add(reading, error, usedAt, core.totalAt(now()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "pause".equals(intent.getAction()))
            command("pause", new JSONObject());
        if (intent != null && "resume".equals(intent.getAction()))
            command("resume", new JSONObject());
        // The system will not recreate the service after killing it unless start intents are
        // pending. intent may be null on any redelivery.
        return START_NOT_STICKY;
    }

    final long now() {
        // Monotonic and includes deep sleep. Every expiry in this class is compared against this
        // clock, not wall time.
        return SystemClock.elapsedRealtime();
    }

    private String lineNote() {
        int line = core.level + core.segmentCosts.size() - 1;
        return "שורה " + shown(line) + " נשמרה" + (core.segmentCosts.size() > 0 && core.isFrozenAt(core.segmentCosts.size() - 1) ? " · שורה לא מלאה" : "") + missSuffix(line);
    }

    private String lineCue(boolean allowSpeech) {
        if (core.label.isEmpty()) {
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
        holy = !core.finished && row.optBoolean("holy");
        // A holy row always needs at least one saying, even when "needed" is missing or zero.
        needed = holy ? Math.max(1, row.optInt("needed", 1)) : 0;
        // This runs before the finished check so that finishing resets the sanctify watch with
        // holy false.
        watchSanctify(line, holy, needed, allowSpeech);
        if (core.finished) {
            announcedLine = "";
            sanctifyEvent = null;
            return null;
        }
        if (row.optBoolean("known"))
            core.frozen = !row.optBoolean("full", true);
        String currentLine = core.label + ":" + line;
        // The label:line key makes each holy line cue once. Returning to the same line does not
        // vibrate or speak again.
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
                    .put("page", row.optString("atPage", core.note))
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
        if (allowSpeech && settings.optBoolean("sanctifyReminder", true)) {
            // Waits 0 ms, vibrates 120 ms, pauses 90 ms, vibrates 120 ms. A silent alert still
            // vibrates but gets no clip.
            vibrate(new long[]{0, 120, 90, 120});
            return silentAlert() ? null : sanctifyClip(row, sanctify.active);
        }
        return null;
    }

    private String missSuffix(int line) {
        // The suffix appears only for the missed line and only until the miss expires.
        return sanctifyMissEvent != null && sanctifyMissEvent.optInt("line") == line && now() < sanctifyMissExpiresAt ? " · בלי אמירת לשם קדושת השם" : "";
    }

    private boolean isEntered(String id) {
        for (int i = 0; i < history.length(); i++) {
            // The first entry with this id decides. Later duplicates are ignored.
            JSONObject old = history.optJSONObject(i);
            if (old != null && old.optString("id").equals(id))
                return "entered".equals(old.optString("mode"));
        }
        return false;
    }

    private void note(String value) {
        notice = value;
        noticeAt = System.currentTimeMillis();
        revision++;
    }

    private String followProject(String id) {
        try {
            JSONObject plan = settings.optJSONObject("plan");
            if (plan == null)
                plan = new JSONObject();
            String page = "";
            int line = 1;
            if (hasSession()) {
                page = core.note;
                line = core.level;
            } else {
                String wanted = id == null ? "" : id;
                JSONObject source = null;
                for (int i = 0; i < history.length(); i++) {
                    JSONObject old = history.optJSONObject(i);
                    if (old == null || !WritingJson.projectIdOf(old).equals(wanted))
                        continue;
                    JSONArray rows = old.optJSONArray("rows");
                    if (rows == null || rows.length() == 0)
                        continue;
                    // Among matching entries with rows, the latest one wins, timed by endedAt or
                    // else startedAt. On equal times the later entry in history wins.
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
                // Moves past the rows already written in that entry to find where the next session
                // starts.
                JSONObject next = scroll.advance(source.optString("page", ""), source.optInt("startLine", 1), rows == null ? 0 : rows.length());
                if (next == null)
                    return "";
                page = next.optString("page", "");
                line = next.optInt("line", 1);
            }
            // A fresh copy of the plan replaces the stored one. startLine is clamped to 1..1000.
            settings.put("plan", new JSONObject(plan.toString()).put("page", page == null ? "" : page).put("startLine", Math.max(1, Math.min(1000, line))));
            revision++;
            return "שורה " + line;
        } catch (Exception ignored) {
            return "";
        }
    }

    private JSONObject object(String value) {
        try {
            return new JSONObject(value);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private JSONArray lineNames(int line) {
        Location location = scroll.locate(line, core.note);
        PageEntry page = scroll.findPage(location.page);
        LineEntry names = page == null ? null : page.attributes.get(location.line);
        // Returns an empty array when the page or line has no entry.
        return names == null ? new JSONArray() : new JSONArray(names.entries);
    }

    private boolean markedMistake(int line) {
        // The index one past the stored segments is the open line, read from savedTerminal without
        // the lock.
        if (line == core.segmentCosts.size())
            return core.savedTerminal;
        // A local copy keeps the lock and the read on the same object if the field is replaced.
        WritingCore core = this.core;
        synchronized (core) {
            return line >= 0 && line < core.savedTerminals.size() && core.savedTerminals.get(line);
        }
    }

    private JSONObject breakJSON() throws JSONException {
        return new JSONObject().put("intervalMs", breaks.durationMillis).put("nextAt", breaks.deadline).put("due", breaks.pending && hasSession());
    }

    private JSONObject coreJSON() {
        try {
            JSONObject out = WritingJson.programToJson(core, now());
            out.put("breakReminder", breakJSON());
            out.put("context", writingContext.toJson(out.getLong("elapsed")));
            return out;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private JSONArray journalForScreen() throws JSONException {
        // The cache is rebuilt only when history is a different array or its length changes. Edits
        // that keep the length reuse the cached copy.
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

    @Override
    public synchronized void onDestroy() {
        // State is persisted before audio, the sensor and the wake lock are torn down.
        persist();
        handler.removeCallbacks(ticker);
        stopCountdownAudio();
        stopMinuteBell();
        announcements.reset();
        if (sensor != null)
            sensor.runOnMain(sensor::stop);
        if (voice != null)
            voice.close();
        // Releasing a wake lock that is not held throws, hence the check.
        if (wake.isHeld())
            wake.release();
        instance = null;
        super.onDestroy();
    }

    private JSONObject plannedPosition() {
        try {
            JSONObject plan = settings.optJSONObject("plan");
            if (plan == null)
                return new JSONObject();
            String page = plan.optString("page", "");
            int startLine = plan.optInt("startLine", 1);
            // A throwaway core lets the planned position be looked up without touching the live
            // session.
            WritingCore planned = new WritingCore();
            planned.note = page != null ? page : "";
            planned.level = Math.max(1, startLine);
            return scroll.lineDetails(planned);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private JSONObject position() {
        try {
            JSONObject row = scroll.lineDetails(core);
            return row
                    .put("partial", core.frozen)
                    .put("manual", !row.optBoolean("known") || row.optBoolean("full"))
                    .put("mistake", core.savedTerminal)
                    .put("mistakeNote", core.pendingNote);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private List<String> sanctifyTemplates() {
        ArrayList<String> out = new ArrayList<>();
        JSONArray configured = settings.optJSONArray("sanctifyTemplates");
        // Always exactly five templates. Missing ones are empty strings.
        for (int i = 0; i < 5; i++)
            out.add(configured == null ? "" : configured.optString(i, ""));
        return out;
    }

    private boolean sanctifyRequired() {
        // Confirmation needs both the preference, which defaults to on, and voice control enabled.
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

}
