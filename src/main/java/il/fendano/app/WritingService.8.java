package il.fendano.app;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WritingService extends Service {
    private static final int FOREGROUND_ID = 7;
    private static final long ANNOUNCEMENT_GUARD_MS = 650L;

    final Handler handler = new Handler(Looper.getMainLooper());
    private PacedMeter core = new PacedMeter();
    private ContextTracker writingContext = new ContextTracker();
    private JSONObject settings;
    private JSONArray projects = new JSONArray();
    private JSONArray history;
    private JSONArray projectDrafts = new JSONArray();
    private RecordLedger records;
    private JSONObject recordEvent;
    int revision;
    boolean diagnostic;
    final VoiceControl voiceControl;
    private final Timer breaks = new Timer();
    private final TimeTracker minutes;
    private final AnnouncementQueue announcements;
    private JSONObject sanctifyEvent;
    private JSONObject sanctifyMissEvent;
    private String sanctifyMissClip;
    private JSONArray pendingProjects;
    private JSONArray pendingRestore;
    private JSONObject restorePreview;
    private RowEdit rowRevision;
    private PageIndex scroll;
    private BleSensorMonitor sensor;
    private Marker subscriptions;
    MediaPlayer player;
    private MediaPlayer countdownPlayer;
    private ToneGenerator tone;
    private Runnable toneDone;
    private boolean foreground;
    private String announcedLine;
    private MediaPlayer minuteBellPlayer;
    private long announcementGuardUntil;
    private boolean announcementAudible;
    private boolean minuteBellAudible;
    private VoiceEngine voice;
    String voiceStatus;
    private long voiceLatencyMs;
    private long voiceResponseMs;
    String voicePhase;
    long voiceResultAt;
    private String lastHeard;
    String voiceOutcome;
    String voiceFeedback;
    private String sanctifyClip(JSONObject review, boolean extra) {
        // mixed wins over safek, and safek wins over needed > 1. needed defaults to 1. For
        // example, mixed with extra gives "sanctify-mixed-say.mp3".
        String clip = review.optBoolean("mixed") ? "sanctify-mixed" :
                review.optBoolean("safek") ? "sanctify-safek" :
                        review.optInt("needed", 1) > 1 ? "sanctify-multi" : "sanctify";
        return clip + (extra ? "-say" : "") + ".mp3";
    }
    /**
     * Falls back to the absolute line number when there is no page note or the lookup throws.
     */
    private int shown(int absolute) { try { return core.note.isEmpty() ? absolute : scroll.locate(absolute, core.note).line; } catch (Exception ignored) { return absolute; } }
    /**
     * The pending miss clip comes before the given cue. It is cleared so it plays only once.
     */
    private String[] cues(String last) { String[] out = {sanctifyMissClip, last}; sanctifyMissClip = null; return out; }
    /**
     * The mistakes value is used as the line number. When exam is false, the message says the mark
     * was removed.
     */
    private String mistakeMessage(int mistakes, boolean exam, String cue) { return exam ? cue.isEmpty() ? "שורה " + mistakes + " סומנה כשורה שנעשתה בטעות." : "שורה " + mistakes + " סומנה כטעות: " + cue : "סימון הטעות בשורה " + mistakes + " הוסר."; }

    private void resetRowMinute(long time) {
        stopMinuteBell();
        String key = minuteKey();
        minutes.reset(core.unpaidAt(time), key);
    }

    private void timerCrossed(int lines) {
        // Zero or negative crossings change nothing.
        if (lines <= 0) return;
        resetRowMinute(now());
        String alarm = checkRecords();
        revision++;
        if (core.finished) { lineCue(false); ended(alarm); }
        else {
            play("line", alarm, cues(lineCue(true)));
            int reached = shown(core.actualLine + core.segmentCosts.size() - 1);
            note("הסתיים זמן שורה " + reached + missSuffix(core.actualLine + core.segmentCosts.size() - 1));
            checkBreak();
            persist();
        }
    }

    private void restoreEditedProgram(JSONObject edited) {
        // core must be replaced first. The context tracker, minute reset, records rebase and break
        // timer all read the new core.
        core = JournalCodec.programFromJson(edited);
        writingContext = ContextTracker.fromJson(edited.optJSONObject("context"), core.baseCount);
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

    private void ended(String alarm) {
        // Only a labeled program that has finished is recorded.
        if (core.label.isEmpty() || !core.finished) return;
        voiceControl.reset();
        // While a row edit is staged, finishing completes that edit instead of adding a history
        // entry.
        if (rowRevision != null) { stageRowEdit(core.lastTime, core.manualTime); return; }
        stopMinuteBell();
        // If the history already holds this id, the program is not saved a second time.
        for (int i = 0; i < history.length(); i++)
            if (history.optJSONObject(i) != null && history.optJSONObject(i).optString("id").equals(core.label)) return;
        breaks.pending = false;
        history.put(coreJSON());
        advancePlan();
        play("finish", false, alarm, cues(null));
        diagnostic = false;
        setVoice(false);
        note("הכתיבה נשמרה ביומן. אפשר להתחיל תוכנית חדשה");
        persist();
        updatePower();
    }

    private void advancePlan() {
        try {
            JSONObject plan = settings.optJSONObject("plan");
            // The plan advances only while it still points at the page and start line this program
            // used. Any failure leaves the plan unchanged.
            if (plan == null || core.segmentCosts.isEmpty()
                    || !plan.optString("page", "").equals(core.note)
                    || plan.optInt("startLine", 1) != core.actualLine) return;
            JSONObject next = scroll.advance(core.note, core.actualLine, core.segmentCosts.size());
            if (next == null) return;
            // The plan is copied through its JSON text, so its other keys are kept and the old
            // object is not modified.
            settings.put("plan", new JSONObject(plan.toString()).put("page", next.optString("page")).put("startLine", next.optInt("line")));
            revision++;
        } catch (Exception ignored) { }
    }

    private void continueAfterLast(JSONObject empty) {
        try {
            JSONObject plan = settings.optJSONObject("plan");
            // A missing plan passes setAt 0.
            JSONObject last = JournalCodec.findResumePosition(history, empty.optString("page", ""), empty.optInt("startLine", 1),
                    plan == null ? 0 : plan.optLong("setAt"), this::lookupPage);
            if (last == null) return;
            // empty is updated in place, and so is the plan when one exists.
            empty.put("page", last.optString("page", "")).put("startLine", last.optInt("line", 1));
            if (plan != null) settings.put("plan", new JSONObject(plan.toString()).put("page", last.optString("page", "")).put("startLine", last.optInt("line", 1)));
        } catch (Exception ignored) { }
    }

    private JSONObject lookupPage(String label, int startLine, int line) throws JSONException {
        return scroll.advance(label, startLine, line);
    }

    private void rebaseRecords() {
        announcements.reset();
        recordEvent = null;
        // A fresh PacedMeter stands in for core while a row edit is pending.
        if (records != null) records.rebuild(allProjectRecords(), rowRevision == null ? core : new PacedMeter());
    }

    public synchronized String exportBackup() throws JSONException {
        return JournalCodec.exportBackup(history, projects, System.currentTimeMillis());
    }

    public synchronized void stageRestore(String json) throws JSONException {
        // Staged state is cleared first, so a refused or failed restore leaves nothing pending.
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
        // Staged entries that do not grow the history count as duplicates. For example, 10 staged
        // entries adding 7 give 3 duplicates.
        restorePreview = new JSONObject().put("projectsAdded", projectsAdded).put("added", added)
                .put("duplicates", staged.length() - added).put("total", staged.length());
        // pendingRestore is set last, so it exists only when a preview was built. The merged
        // arrays are used only for counting.
        pendingRestore = staged;
        revision++;
    }

    private boolean hasProjectDraft(String id) {
        for (int i = 0; i < projectDrafts.length(); i++) {
            JSONObject draft = projectDrafts.optJSONObject(i);
            if (draft != null && JournalCodec.projectIdOf(draft).equals(id)) return true;
        }
        return false;
    }

    private JSONArray allProjectRecords() {
        JSONArray out = new JSONArray();
        // History entries come first, then drafts.
        for (int i = 0; i < history.length(); i++) out.put(history.opt(i));
        for (int i = 0; i < projectDrafts.length(); i++) out.put(projectDrafts.opt(i));
        return out;
    }

    private boolean hasSession() { return !core.label.isEmpty() && !core.finished; }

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
        voiceControl.enabled = false; diagnostic = false;
        // Turning voice off is also stored in settings.
        try { settings.put("voiceEnabled", false); } catch (Exception ignored) { }
        setVoice(false); voicePhase = "permission";
        voiceStatus = "אין הרשאה למיקרופון"; voiceOutcome = "error";
        voiceFeedback = "אפשר גישה למיקרופון בהרשאות האפליקציה, ואז לחץ על בדיקה.";
        voiceResultAt = System.currentTimeMillis(); }

    public synchronized void suspendVoice(Runnable ready) {
        if (voice != null) { voice.stop(); voice.whenStopped(ready); }
        else handler.post(ready);
    }

    public synchronized void resumeVoice() { syncVoice(); }

    public synchronized void attachUi() {
        voiceControl.reset();
        voiceControl.suspended = false;
        diagnostic = false;
        if (voice != null) voice.cancelTest(); }

    private void promote(boolean microphone) {
        // The microphone type is used only from API 30, and special use only from API 34.
        // Connected device needs API 29, a chosen device and no missing permissions.
        int type = Build.VERSION.SDK_INT >= 30 && microphone ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
        if (Build.VERSION.SDK_INT >= 34) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        if (Build.VERSION.SDK_INT >= 29 && sensor != null && !sensor.getState().optString("device").isEmpty()
                && BleSensorMonitor.missingPermissions(this).length == 0)
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
        // Typed foreground start is used from API 29. Older versions use the untyped call.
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
        stopCountdownAudio();
        stopMinuteBell();
        announcements.reset();
        int volume = settings.optInt("volume", 80);
        // If volume is 0 or less, countdownPlayer stays null. Any setup failure also leaves it
        // null.
        if (volume <= 0) return;
        try {
            countdownPlayer = new MediaPlayer();
            countdownPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            AssetFileDescriptor asset = getAssets().openFd("audio/countdown.wav");
            countdownPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            asset.close();
            // Volume 80 gives a gain of 0.8.
            float gain = volume / 100f;
            countdownPlayer.setVolume(gain, gain);
            countdownPlayer.prepare();
            // Returning true marks the error as handled, so MediaPlayer does not also call a
            // completion listener.
            countdownPlayer.setOnErrorListener((broken, what, extra) -> { stopCountdownAudio(); return true; });
        } catch (Exception ignored) { stopCountdownAudio(); }
    }

    private void play(String file, String fallback) { play(file, false, fallback, null); }
    private void play(String file, String fallback, String[] queued) { play(file, false, fallback, queued); }
    private void play(String file, boolean extraTone) { play(file, extraTone, null, null); }

    private void guardAnnouncement(long bellMs, long tailMs, String text) {
        announcementGuardUntil = now() + bellMs + tailMs;
        if (voice != null) voice.suppress(bellMs, tailMs, text);
    }

    final void stopAnnouncementOutput() {
        if (toneDone != null) { handler.removeCallbacks(toneDone); toneDone = null; }
        // The field is nulled before release, so nothing else can reach a player that is being
        // released.
        MediaPlayer old = player; player = null; if (old != null) { try { old.release(); } catch (Exception ignored) { } }
        if (tone != null) { try { tone.release(); } catch (Exception ignored) { } tone = null; }
        if (announcementAudible) { announcementAudible = false; guardAnnouncement(0, ANNOUNCEMENT_GUARD_MS, ""); }
    }

    private boolean minuteBellEnabled() {
        return settings.optBoolean("minuteBell", true) && !settings.optString("alert", "voice").equals("silent")
                && minuteBellVolume() > 0f;
    }

    // Overall volume scaled by the bell's own share, both clamped to 0..100.
    private float minuteBellVolume() {
        // With volume 80 and bell share 25, this gives 0.8 × 0.25 = 0.2. Either value at 0 mutes
        // the bell.
        return Math.max(0, Math.min(100, settings.optInt("volume", 80))) / 100f
                * Math.max(0, Math.min(100, settings.optInt("minuteBellVolume", 25))) / 100f;
    }

    private void stopMinuteBell() {
        // The field is cleared before release, so a listener for this player no longer matches the
        // field and does nothing.
        MediaPlayer old = minuteBellPlayer; minuteBellPlayer = null;
        if (old != null) try { old.release(); } catch (Exception ignored) { }
        // A tail guard of ANNOUNCEMENT_GUARD_MS is armed only if a sound was actually playing, so
        // the voice engine ignores the fading audio.
        if (minuteBellAudible) { minuteBellAudible = false; guardAnnouncement(0, ANNOUNCEMENT_GUARD_MS, ""); }
    }

    private void playMinuteBell(boolean force) {
        // force skips only the settings check. A zero volume still silences the bell, and a bell
        // never overlaps an active announcement.
        if (!(force || minuteBellEnabled()) || minuteBellVolume() <= 0f || announcements.isActive()) return;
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
            // Stale callbacks can arrive after a newer bell has replaced this one. The identity
            // check stops them from releasing the new player. The lock matches the synchronized
            // service methods.
            bell.setOnCompletionListener(done -> { synchronized (this) { if (minuteBellPlayer == bell) stopMinuteBell(); } });
            bell.setOnErrorListener((broken, what, extra) -> {
                synchronized (this) { if (minuteBellPlayer == bell) stopMinuteBell(); }
                return true;
            });
            bell.setVolume(minuteBellVolume(), minuteBellVolume());
            bell.prepare();
            minuteBellAudible = true;
            // The guard covers the whole bell plus the tail. For example, a 1200 ms bell gives now
            // + 1850 ms.
            guardAnnouncement(bell.getDuration(), ANNOUNCEMENT_GUARD_MS, "");
            bell.start();
        } catch (Exception ignored) { stopMinuteBell(); }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    public Marker subscriptions() { return null; }

}
