package il.fendano.app;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WritingService extends Service {
    public static volatile WritingService instance;
    private boolean announcementAudible;
    private int dataRevision;
    private JSONArray history;
    private long lastSave;
    MediaPlayer player;
    private RecordBook records;
    int revision;
    private RowRevision rowRevision;
    private String sanctifyMissClip;
    private JSONObject sanctifyMissEvent;
    private long sanctifyMissExpiresAt;
    private BleSensorMonitor sensor;
    private JSONObject settings;
    private ToneGenerator tone;
    private Runnable toneDone;
    private VoiceEngine voice;
    private PowerManager.WakeLock wake;
    final Handler handler = new Handler(Looper.getMainLooper());
    private WritingSession core = new WritingSession();
    private JSONArray projects = new JSONArray();
    private JSONArray projectDrafts = new JSONArray();
    String voiceOutcome;
    String voiceFeedback;
    final VoiceControl voiceControl;
    private ScrollMap scroll;
    private final SessionProgress sanctify;
    private final License license;
    private int enrollSlot;
    private final Runnable ticker;

    final void playAnnouncementOutput(String clip, int volume, boolean beepOnly,
                                      Runnable onDone, Runnable onFailed) {
        try {
            if (beepOnly) {
                ToneGenerator generator = tone = new ToneGenerator(AudioManager.STREAM_MUSIC, volume);
                announcementAudible = true;
                // The guard is armed before the tone starts, using the 350 ms tone length plus a
                // 650 ms margin.
                guardAnnouncement(350L, 650L, "");
                // A refused tone becomes an IOException, so the catch below stops output and
                // reports failure.
                if (!tone.startTone(clip.equals("finish.mp3") ? 93 : 25, 350)) {
                    throw new IOException("tone unavailable");
                }
                DeferredTask done = (DeferredTask) (toneDone = new DeferredTask(this, generator, onDone, 1));
                // Completion is posted after the same 350 ms the tone plays for.
                handler.postDelayed(done, 350L);
                return;
            }
            MediaPlayer player = new MediaPlayer();
            // This is stored in the field before any step that can throw, so the field already
            // refers to the player when the catch calls stopAnnouncementOutput.
            this.player = player;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            File custom = new File(getFilesDir(), "custom-line.m4a");
            // a recorded line cue replaces the bundled one
            boolean useCustom = clip.equals("line.mp3") && custom.exists();
            if (useCustom) {
                player.setDataSource(custom.getAbsolutePath());
            } else {
                // try-with-resources closes the descriptor once setDataSource has taken the offset
                // and length.
                try (AssetFileDescriptor descriptor = getAssets().openFd("audio/".concat(clip))) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                }
            }
            String caption;
            // A custom recording gets a null caption, record clips get an empty one, and other
            // clips get the lookup result, which may be null.
            if (useCustom) {
                caption = null;
            } else {
                // record clips carry an empty caption
                caption = clip.matches("(?:(?:daily|speed|double|week|alltime)_record|(?:day|week)_best)_0[1-6]\\.mp3")
                        ? "" : (String) AnnouncementCaptions.byClip.get(clip);
            }
            player.setOnCompletionListener(finished -> announcementCompleted(player, onDone, finished));
            player.setOnErrorListener((failed, what, extra) ->
                    announcementFailed(player, onFailed, failed, what, extra));
            // Volume is a percentage scaled to MediaPlayer's 0.0–1.0, so 80 becomes 0.8.
            float level = volume / 100.0F;
            player.setVolume(level, level);
            player.prepare();
            announcementAudible = true;
            // getDuration is only meaningful after prepare, so the guard is set here rather than
            // earlier.
            guardAnnouncement(player.getDuration(), 650L, caption);
            player.start();
        } catch (Exception e) {
            stopAnnouncementOutput();
            onFailed.run();
        }
    }

    /**
     * Copies every key except "context" and replaces that with a version-1 summary of averages.
     * Samples of 20 and 22 give temperature 21. With no samples the averages are JSON null, and a
     * sample missing a field throws JSONException.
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
        // A record without a context gets no "context" key in the output.
        if (context != null) out.put("context", context);
        return out;
    }

    private MistakeResult heardMistake(String command, boolean correct, long heardAtMs) {
        // While a row revision is open, mistake marks are refused and nothing is persisted.
        if (rowRevision != null) {
            String message = "\u05ea\u05d5\u05e1\u05e4\u05ea \u05d4\u05d6\u05de\u05df \u05dc\u05e9\u05d5\u05e8\u05d4 "
                    + rowRevision.lineNumber()
                    + " \u05e2\u05d3\u05d9\u05d9\u05df \u05e4\u05ea\u05d5\u05d7\u05d4. \u05d0\u05e4\u05e9\u05e8 \u05dc\u05e1\u05de\u05df \u05d8\u05e2\u05d5\u05ea \u05d0\u05d7\u05e8\u05d9 \u05e9\u05de\u05d9\u05e8\u05ea\u05d4.";
            note(message);
            return new MistakeResult("ignored", message, "");
        }
        int segmentCount = core.mistakes.size();
        // A mistake heard before core.lastTime belongs to the last existing segment; otherwise it
        // opens a new one. With 3 segments, an early timestamp gives segment 2 and a later one
        // gives 3.
        int segment = heardAtMs < core.lastTime && !core.mistakes.isEmpty()
                ? core.mistakes.size() - 1 : segmentCount;
        // A "correct" verdict on an unmarked segment moves back one when the previous segment is
        // marked, so it clears that earlier mark.
        if (correct && !markedMistake(segment) && segment > 0 && markedMistake(segment - 1)) {
            segment--;
        }
        String note = "";
        String trimmed;
        if (!correct && (trimmed = HebrewCommandClassifier.normalize(command)).startsWith("טעות ")) {
            note = JournalCodec.normalizeNote(trimmed.substring("טעות ".length()));
        }
        core.setSegmentNote(segment, !correct, note);
        String message = mistakeMessage(shown(core.level + segment), !correct, note);
        revision++;
        note(message);
        persist();
        return new MistakeResult("success", message, "");
    }

    /**
     * Synchronized so overlapping saves write one consistent set of keys. apply() writes in the
     * background.
     */
    private synchronized void persist() {
        String row = "";
        try {
            if (rowRevision != null) {
                row = rowRevision.toJson().toString();
            }
        } catch (Exception ignored) {}
        // settings and history must be non-null here; absent records are stored as "{}".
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
     * Publishes voice prefs and caches at most 5 templates. Null names and names with non-empty
     * feedback are skipped, and the count check after each name stops at 5 accepted.
     */
    private void applyVoicePrefs() {
        VoicePrefs prefs = HebrewCommandClassifier.settings = new VoicePrefs(
                settings.optString("voiceLinePhrase", ""),
                settings.optBoolean("voiceCmdLine", true),
                settings.optBoolean("voiceCmdFinish", true),
                settings.optBoolean("voiceCmdPause", true),
                settings.optBoolean("voiceCmdMistake", true));
        // An empty phrase sends an empty prompt; otherwise a full stop is appended.
        if (voice != null) voice.prompt(!prefs.text.isEmpty() ? prefs.text.concat(".") : "");
        List<String> raw = sanctifyTemplates();
        List<String> templates = new ArrayList<>();
        if (raw != null) {
            for (String name : raw) {
                if (name != null && JournalCodec.checkNameFeedback(name).isEmpty()) {
                    templates.add(HebrewCommandClassifier.normalize(name));
                }
                if (templates.size() == 5) break;
            }
        }
        JournalCodec.cachedWords = templates.toArray(new String[0]);
    }

    private void watchSanctify(int destination, boolean needsSanctify,
                               int targetRepetitions, boolean alert) {
        sanctify.active = sanctifyRequired();
        SessionProgress tracker = sanctify;
        String label = core.label;
        long now = now();
        if (label == null) {
            label = "";
        }
        boolean sameLabel = label.equals(tracker.label);
        SanctifyOutcome completed = SessionProgress.NONE;
        // Staying on the same positive line can only raise the goal, never lower it, and the goal
        // is at least 1.
        if (sameLabel && destination > 0 && destination == tracker.line) {
            // still on the watched line
            if (needsSanctify) {
                tracker.needsSanctify = true;
                tracker.goal = Math.max(tracker.goal, Math.max(1, targetRepetitions));
            }
        } else {
            // Leaving a line: advanced and retreated only count within the same label, and
            // settle() runs before goal, progress and streak are read.
            int previousLine = tracker.line;
            if (previousLine > 0) {
                boolean advanced = sameLabel && destination > previousLine;
                boolean retreated = sameLabel && destination > 0 && destination < previousLine;
                boolean previousNeeds = tracker.needsSanctify;
                tracker.settle();
                int goal = tracker.goal;
                int progress = tracker.progress;
                int streak = tracker.streak;
                completed = new SanctifyOutcome(previousLine, previousNeeds, advanced, retreated,
                        goal, progress, streak);
                tracker.lastLabel = tracker.label;
                tracker.lastLine = tracker.line;
                tracker.lastNeedsSanctify = tracker.needsSanctify;
                tracker.lastGoal = goal;
                tracker.lastProgress = progress;
                tracker.lastAdvanced = advanced;
                tracker.lastStartedAt = tracker.startedAt;
            } else {
                tracker.lastLabel = "";
                tracker.lastLine = 0;
                tracker.lastNeedsSanctify = false;
                tracker.lastGoal = 0;
                tracker.lastProgress = 0;
                tracker.lastAdvanced = false;
                tracker.lastStartedAt = 0L;
            }
            // Tracking starts only with a non-empty label and a line of 1 or more; otherwise the
            // tracker is cleared.
            if (!label.isEmpty() && destination >= 1) {
                tracker.label = label;
                tracker.line = destination;
                tracker.needsSanctify = needsSanctify;
                tracker.goal = needsSanctify ? Math.max(1, targetRepetitions) : 0;
                tracker.progress = 0;
                tracker.streak = 0;
                tracker.startedAt = now;
            } else {
                tracker.label = "";
                tracker.line = 0;
                tracker.needsSanctify = false;
                tracker.goal = 0;
                tracker.progress = 0;
                tracker.streak = 0;
                tracker.startedAt = 0L;
            }
        }
        // The destination's old classification must be read before core.forget erases it. Declared
        // restores the full goal, partial restores 1, anything else restores 0, clamped to
        // 0..max(1, goal). With goal 3 and "declared", progress becomes 3.
        if (completed.retreated) {
            String previous;
            synchronized (core) {
                if (core.declaredLines.contains(destination)) previous = "declared";
                else if (core.partialLines.contains(destination)) previous = "partial";
                else if (core.missedLines.contains(destination)) previous = "missed";
                else previous = "";
            }
            core.forget(destination);
            SessionProgress restored = sanctify;
            int said = previous.equals("declared") ? sanctify.goal : previous.equals("partial") ? 1 : 0;
            if (restored.line > 0) {
                restored.progress = Math.max(0, Math.min(Math.max(1, restored.goal), said));
            }
            // A pending miss notice for the line being revisited no longer applies.
            if (sanctifyMissEvent != null && sanctifyMissEvent.optInt("line") == destination) {
                sanctifyMissEvent = null;
            }
            revision++;
        }
        // Scoring happens only when moving forward off a line that needed it while tracking is
        // active.
        if (completed.advanced && completed.needsSanctify && sanctify.active) {
            core.classify(completed.index, completed.progress, completed.goal);
            if (completed.streak > 0) core.markSkipped(completed.index);
            revision++;
            // A miss is raised when progress is below max(1, goal). With goal 3 and progress 1 it
            // is partial; with progress 0 it is not.
            if (completed.progress < Math.max(1, completed.goal)) {
                int said = completed.progress, needed = Math.max(1, completed.goal);
                try {
                    sanctifyMissEvent = new JSONObject()
                            .put("line", completed.index)
                            .put("atLine", shown(completed.index))
                            .put("page", scroll.locate(completed.index, core.note).page)
                            .put("names", lineNames(completed.index))
                            .put("needed", needed).put("said", completed.progress)
                            .put("partial", said < needed && said > 0)
                            .put("at", System.currentTimeMillis());
                } catch (Exception ignored) { sanctifyMissEvent = null; }
                // The miss notice stays valid for 20 seconds from now().
                sanctifyMissExpiresAt = now() + 20_000L;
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

    private void enrolled(String text, String reason) {
        // enrollSlot must be a valid index into the template list, because names.set fails on -1
        // or anything past the end.
        int slot = enrollSlot;
        String phrase = text == null ? "" : text.trim();
        // Empty input caused by overlong speech or a full queue gets its own hint, separate from
        // plain silence.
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
        String feedback = JournalCodec.checkNameFeedback(phrase);
        if (!feedback.isEmpty()) {
            voiceOutcome = "unclear";
            voiceFeedback = feedback; revision++; return;
        }
        List<String> names = sanctifyTemplates();
        names.set(slot, HebrewCommandClassifier.normalize(phrase));
        try { settings.put("sanctifyTemplates", new JSONArray(names)); } catch (Exception ignored) {}
        // The slot is cleared and a reload flagged before applyVoicePrefs rebuilds cachedWords.
        // The count below reads that rebuilt array.
        enrollSlot = -1; voiceControl.reloadTemplates = true;
        applyVoicePrefs(); persist();
        int count = JournalCodec.cachedWords.length;
        voiceOutcome = "test_success";
        voiceFeedback = "\u05e0\u05e9\u05de\u05e8: \u00ab" + HebrewCommandClassifier.normalize(phrase) + "\u00bb. "
                + (count < 5
                ? "\u05d9\u05e9 " + count
                + " \u05de\u05ea\u05d5\u05da 5 \u2014 \u05e2\u05d5\u05d3 \u05d4\u05e7\u05dc\u05d8\u05d4 \u05de\u05e9\u05e4\u05e8\u05ea \u05d0\u05ea \u05d4\u05d6\u05d9\u05d4\u05d5\u05d9."
                : "\u05db\u05dc 5 \u05d4\u05d4\u05e7\u05dc\u05d8\u05d5\u05ea \u05e9\u05de\u05d5\u05e8\u05d5\u05ea.");
        revision++;
    }

    @Override public void onCreate() {
        super.onCreate();
        // instance is set before anything that can fail, so it is visible even if later setup
        // throws.
        instance = this;
        // If the code cannot be derived, boundDevice is left as it was.
        try { license.boundDevice = JournalCodec.normalizeCode(
                JournalCodec.deriveCode(Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID), getPackageName())); }
        catch (Throwable ignored) {}
        loadState();
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fendano:writing");
        // Not reference counted, so one release undoes any number of acquires.
        wake.setReferenceCounted(false);
        NotificationChannel channel = new NotificationChannel("writing",
                "\u05d6\u05de\u05df \u05db\u05ea\u05d9\u05d1\u05d4", NotificationManager.IMPORTANCE_LOW);
        // A null sound keeps the low-importance channel silent.
        channel.setSound(null, null);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        sensor = new BleSensorMonitor(this, new SensorEvents(this));
        // The ticker is posted last, once state is loaded and the sensor exists, and runs on the
        // main looper.
        handler.post(ticker);
    }

}
