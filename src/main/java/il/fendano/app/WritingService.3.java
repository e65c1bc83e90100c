package il.fendano.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.SystemClock;
import java.io.File;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WritingService extends Service {
	private static final int NTF = 7;

	private WritingCore core = new WritingCore();
	private ContextTracker writingContext = new ContextTracker();
	final Countdown countdown = new Countdown();
	private JSONArray projects = new JSONArray();
	private JSONArray projectDrafts = new JSONArray();
	private JSONObject pendingPlan;
	private JSONObject sanctifyEvent;
	private JSONObject sanctifyMissEvent;
	private String sanctifyMissClip;
	private long sanctifyMissExpiresAt;
	private JSONObject settings;
	private String lastHeard;
	boolean voiceWanted;
	private boolean foreground;
	private boolean uiVisible;
	private RowRevision rowRevision;
	int micLevel;
	String voicePhase;
	String voiceOutcome;
	String voiceFeedback;
	long voiceResultAt;
	private long voiceLatencyMs;
	private long voiceResponseMs;
	boolean diagnostic;
	private String notice;
	private long noticeAt;
	private final BreakSchedule breaks = new BreakSchedule();
	private final MinuteState minutes;
	private final AnnouncementQueue announcements;
	private String announcedLine;
	int revision;
	private int dataRevision;
	private long lastNotify;
	private long lastSave;
	String voiceStatus;
	final VoiceControl voiceControl;
	private RecordQueue records;
	private JSONObject recordEvent;
	private long recordExpiresAt;
	private ScrollPositions scroll;
	private JSONArray scrollCatalogue;
	private MotionSensor sensor;
	private MediaPlayer minuteBellPlayer;
	private PowerManager.WakeLock wake;
	private JSONObject licenseStore;
	private JSONObject restorePreview;
	private JSONObject previewLine;
	private VoiceEngine voice;
	private int enrollSlot;

	private Notification notification() {
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent activity = PendingIntent.getActivity(this, 0, intent,
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		String headline;
		if (countdown.armed) {
			long now = now();
			// Rounds the remaining time up to whole seconds, so 1001 ms left shows 2 and 1 ms left
			// shows 1. A countdown that has already passed shows 0, never a negative number.
			int seconds = countdown.armed ? (int) Math.max(0L, (countdown.endsAt - now + 999L) / 1000L) : 0;
			headline = "מתחילים בעוד " + seconds + " שניות";
		} else {
			headline = core.active ? "בכתיבה"
				: voiceWanted ? "המיקרופון פעיל"
				: "בהפסקה";
		}
		String progress;
		// An empty label means no writing session exists, and the notification then describes the
		// voice recognition test.
		if (core.label.isEmpty()) {
			progress = "בדיקת זיהוי קולי";
		} else {
			progress = "שורה " + shown(core.records.size() + core.level) + " · " + core.records.size()
				+ " הושלמו";
		}
		// The break reminder replaces the progress text only while a session exists.
		String text = breaks.pending && hasSession()
			? "זמן טוב להפסקה קצרה · " + core.records.size() + " שורות הושלמו"
			: progress;
		Notification.Builder builder = new Notification.Builder(this, "writing")
			.setSmallIcon(getResources().getIdentifier("ic_notification", "drawable", getPackageName()))
			.setContentTitle("שורה · " + headline)
			.setContentText(text)
			.setContentIntent(activity)
			.setOngoing(true)
			.setOnlyAlertOnce(true);
		// The pause or resume action is offered only for a session that has started and has not
		// finished. Request code 2 keeps this intent separate from the content intent, which uses
		// 0. FLAG_UPDATE_CURRENT lets the action switch between pause and resume.
		if (!core.label.isEmpty() && !core.finished) {
			String action = core.active ? "pause" : "resume";
			PendingIntent service = PendingIntent.getService(this, 2,
				new Intent(this, WritingService.class).setAction(action),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(new Notification.Action.Builder(null,
				core.active ? "הפסקה" : "המשך", service).build());
		}
		return builder.build();
	}

	final synchronized void recognized(String text, long heardAt, boolean isFinal, String detail, long voiceLatencyMs) {
		// Speech is ignored unless voice is wanted and the screen is visible or background
		// listening is allowed. It is also ignored while a countdown runs, unless voice control is
		// suspended.
		if (voiceWanted && (uiVisible || settings.optBoolean("voiceInBackground", false))
				&& (!countdown.armed || voiceControl.suspended)) {
			lastHeard = text.trim();
			voiceResultAt = System.currentTimeMillis();
			this.voiceLatencyMs = voiceLatencyMs;
			// Uses whichever is larger: the engine latency or the time since the speech was heard.
			// With a latency of 300 ms and 450 ms elapsed, the response time is 450 ms. An unknown
			// latency (0) gives 0.
			voiceResponseMs = voiceLatencyMs > 0L ? Math.max(voiceLatencyMs, now() - heardAt) : 0L;
			diagnostic = false;
			// While an enrollment slot is selected (0 or more), heard text goes to enrollment and
			// is never interpreted as a command.
			if (enrollSlot >= 0) {
				enrolled(text, detail);
				refreshUi();
				return;
			}
			VoiceResult result = voiceControl.interpret(core, text, heardAt, now(), System.currentTimeMillis(), isFinal, detail);
			if (result.command.equals("sanctify")) {
				result = heardSanctify(heardAt);
			} else if (result.command.equals("mistake") || result.command.equals("mistake_clear")) {
				result = heardMistake(text, result.command.equals("mistake_clear"), heardAt);
			}
			applyVoiceResult(result);
			VoiceEngine voice = this.voice;
			if (voice != null) {
				voice.confirmation(!voiceControl.pendingCommand(core, now()).isEmpty());
			}
			refreshUi();
		}
	}

	private void syncVoice() {
		voiceControl.screenVisible = uiVisible;
		voiceControl.backgroundAllowed = settings.optBoolean("voiceInBackground", false);
		boolean engaged = hasSession() || countdown.armed;
		// If voice is needed but the microphone is not allowed, the service reports the denial and
		// leaves the listening state unchanged.
		if (voiceControl.enabled && (engaged || voiceControl.suspended) && !microphoneAllowed()) {
			micDenied();
			return;
		}
		boolean listen = false;
		boolean engagedNow = hasSession() || countdown.armed;
		if (voiceControl.enabled && (engagedNow || voiceControl.suspended)) {
			RowRevision rowRevision = this.rowRevision;
			// Listening pauses while a row is being edited, unless voice control is suspended.
			if ((rowRevision == null || !rowRevision.editing || voiceControl.suspended)
					&& (uiVisible || voiceControl.backgroundAllowed)) {
				listen = true;
			}
		}
		setVoice(listen);
		if (!listen && voiceControl.enabled && !uiVisible && !voiceControl.backgroundAllowed) {
			voiceStatus = "ההאזנה ממתינה לחזרה לאפליקציה";
			voicePhase = "background";
		}
	}

	final synchronized void tick() {
		VoiceEngine voice = this.voice;
		if (voice != null) {
			voice.confirmation(!voiceControl.pendingCommand(core, now()).isEmpty());
		}
		// Writing starts 600 ms after the countdown reaches zero.
		long startAt = countdown.endsAt + 600L;
		long now = now();
		if (countdown.armed && now >= countdown.endsAt + 600L) {
			countdown.armed = false;
			JSONObject plan = pendingPlan;
			// The plan is taken before writing begins, so a later tick cannot start it a second
			// time.
			pendingPlan = null;
			stopCountdownAudio();
			if (plan != null) {
				// The wall-clock start is backdated by how late this tick ran. If the tick fires
				// 150 ms after startAt, the wall start is moved 150 ms earlier, so both clocks
				// mark the same instant.
				beginWriting(plan, startAt, System.currentTimeMillis() - (now() - startAt));
				play("goodluck", true, null, cues(lineCue(true)));
				persist();
				updatePower();
			}
		}
		timerCrossed(core.advance(now(), System.currentTimeMillis()));
		boolean bellFree;
		// The minute bell rings only when no announcement, bell or countdown is playing. If voice
		// is wanted, the recognizer must also be listening and ready for the bell.
		if (!announcements.isPlaying() && minuteBellPlayer == null && !countdown.armed) {
			if (voiceWanted) {
				VoiceEngine engine = this.voice;
				bellFree = voicePhase.equals("listening") && engine != null && engine.readyForMinuteBell();
			} else {
				bellFree = true;
			}
		} else {
			bellFree = false;
		}
		if (minutes.shouldRing(minuteKey(), core.writingTime(now()), core.active && !core.finished,
				minuteBellEnabled(), bellFree)) {
			playMinuteBell(false);
		}
		// Autosaves at most every 5 s while writing is active.
		if (core.active && now() - lastSave > 5000L) {
			persist();
		}
		// Refreshes the notification at most every 15 s.
		if (foreground && now() - lastNotify > 15000L) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NTF, notification());
			lastNotify = now();
		}
	}

	final void updatePower() {
		MotionSensor sensor = this.sensor;
		if (sensor != null) {
			boolean awake = uiVisible || core.active || countdown.armed;
			sensor.post(new SensorActivation(sensor, awake));
		}
		boolean needed = core.active || voiceWanted || countdown.armed;
		// The isHeld checks keep acquire and release paired, so the wake lock is never acquired
		// twice or released when not held.
		if (needed && !wake.isHeld()) {
			wake.acquire();
		} else if (!needed && wake.isHeld()) {
			wake.release();
		}
		// Foreground mode ends once nothing needs the service awake.
		if (!needed && foreground) {
			stopForeground(STOP_FOREGROUND_REMOVE);
			foreground = false;
		}
	}

	public synchronized boolean canRestore() {
		return !hasSession() && !countdown.armed;
	}

	public synchronized void setUiVisible(boolean uiVisible) {
		// Repeated calls with the same visibility return early, so voice state is not reset for
		// nothing.
		if (this.uiVisible == uiVisible) {
			return;
		}
		this.uiVisible = uiVisible;
		voiceControl.reset();
		if (uiVisible) {
			clearVoiceFeedback();
		}
		VoiceEngine voice = this.voice;
		if (voice != null) {
			voice.cancelTest();
		}
		diagnostic = false;
		syncVoice();
		MotionSensor sensor = this.sensor;
		if (sensor != null) {
			boolean awake = uiVisible || core.active || countdown.armed;
			sensor.post(new SensorActivation(sensor, awake));
		}
		// Saves when the screen goes away.
		if (!uiVisible) {
			persist();
		}
	}

	public synchronized String state() {
		JSONObject object = new JSONObject();
		try {
			JSONObject countdownState = new JSONObject().put("active", countdown.armed);
			long now = now();
			object.put("countdown", countdownState.put("remaining",
				countdown.armed ? (int) Math.max(0L, (countdown.endsAt - now + 999L) / 1000L) : 0));
			object.put("projects", projects);
			object.put("projectDrafts", projectDrafts);
			object.put("session", screenRecord(coreJSON()));
			object.put("settings", settings);
			object.put("history", journalForScreen());
			String command = voiceControl.pendingCommand(core, now());
			Object pendingFinish;
			if (command.isEmpty()) {
				pendingFinish = JSONObject.NULL;
			} else {
				pendingFinish = new JSONObject().put("command", command)
					.put("remaining", Math.max(0L, (999L - now()) / 1000L));
			}
			object.put("pendingFinish", pendingFinish);
			RowRevision rowRevision = this.rowRevision;
			object.put("rowEditor", rowRevision == null ? JSONObject.NULL : rowRevision.screenState(core, now()));
			// Records are rebuilt when the device time zone differs from the one they were built
			// for.
			if (records != null && !records.zoneId.equals(TimeZone.getDefault().getID())) {
				rebaseRecords();
			}
			RecordQueue records = this.records;
			object.put("personalBests", records == null ? JSONObject.NULL : records.bests());
			MotionSensor sensor = this.sensor;
			object.put("sensor", sensor == null ? new JSONObject() : sensor.getState());
			object.put("scroll", scrollCatalogue);
			object.put("position", position());
			object.put("plannedPosition", plannedPosition());
			object.put("previewLine", previewLine == null ? JSONObject.NULL : previewLine);
			object.put("sanctify", sanctifyEvent == null ? JSONObject.NULL : sanctifyEvent);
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

	private void checkBreak() {
		if (!core.finished) {
			long written = core.totalCost();
			// An interval of 0 disables break reminders. The pending flag stops the reminder from
			// firing again until it is cleared.
			if (breaks.interval != 0L && !breaks.pending && written >= breaks.dueAt) {
				breaks.pending = true;
				note("השורה נשמרה. זמן טוב להפסקה קצרה; הטיימר ממשיך עד שתלחץ על הפסקה.");
				// The notification is refreshed immediately rather than waiting for the 15-s tick.
				if (foreground) {
					((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
						.notify(NTF, notification());
				}
			}
		}
	}

	/** Starts a fresh session from a plan, beginning at the given monotonic and wall-clock times. */
	private void beginWriting(JSONObject plan, long endedAt, long endedAtWall) {
		stopMinuteBell();
		announcements.reset();
		core = new WritingCore();
		core.label = UUID.randomUUID().toString();
		// Any mode other than "paced" becomes "free".
		core.mode = plan.optString("mode", "free").equals("paced") ? "paced" : "free";
		core.targetSegments = Math.max(1, Math.min(500, plan.optInt("target", 20)));
		core.paceInterval = Math.max(10_000L, Math.min(3_600_000L, plan.optLong("duration", 210_000L)));
		core.level = Math.max(1, Math.min(1_000, plan.optInt("startLine", 1)));
		// A page is kept only if the scroll catalogue can find it; otherwise it is empty.
		core.note = scroll.findPage(plan.optString("page", "")) == null ? "" : plan.optString("page", "");
		core.source = plan.optString("label", "").trim();
		// The label is trimmed and cut to at most 80 characters.
		if (core.source.length() > 80) {
			core.source = core.source.substring(0, 80);
		}
		core.tag = plan.optJSONObject("project") == null ? "" : plan.optJSONObject("project").toString();
		core.autoTarget = plan.optBoolean("autoFinish", true);
		core.begin(endedAt, endedAtWall);
		announcedLine = "";
		sanctifyEvent = null;
		sanctifyMissEvent = null;
		sanctifyMissClip = null;
		minutes.reset(0L, minuteKey());
		recordEvent = null;
		if (records != null) {
			// After a time zone change, records are rebuilt from all project records. Otherwise
			// they are bound to this session, which must start with no records.
			if (!records.zoneId.equals(TimeZone.getDefault().getID())) {
				records.rebuild(allProjectRecords(), core);
			} else {
				if (!core.records.isEmpty()) {
					throw new IllegalArgumentException("new program must be empty");
				}
				records.sessionLabel = core.label;
				records.baseCount = core.records.size();
			}
		}
		JSONObject checkIn = plan.optJSONObject("checkIn");
		long now = System.currentTimeMillis();
		ContextTracker writingContext = new ContextTracker();
		try {
			// A check-in that fails to normalize is dropped and set to null.
			writingContext.checkIn = ContextTracker.normalizeCheckIn(checkIn, now);
		} catch (JSONException ignored) {
			writingContext.checkIn = null;
		}
		this.writingContext = writingContext;
		if (sensor != null) {
			SensorState sensorState = sensor.state;
			// A sensor reading is used only if it is at most 60 s old by elapsedRealtime and a
			// device is named.
			Reading auto = sensorState.hasReading && sensorState.reading != null
				&& SystemClock.elapsedRealtime() - sensorState.readingAt <= 60_000
				? sensorState.reading : null;
			JSONObject clip = sensor.getState();
			if (auto != null && !clip.optString("device").isEmpty()) {
				writingContext.add(auto, clip.optString("device"),
					clip.optLong("receivedAt"), 0L);
			}
		}
		// Breaks come every N minutes of writing, counted from 0. The default of 0 turns them off.
		breaks.setMinutes(settings.optInt("breakEveryMinutes", 0), 0L);
		breaks.start(0L);
		// A running voice test and its feedback are kept while voice control is suspended.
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
}
