package il.fendano.app;

import android.app.Service;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WritingService extends Service {
    /**
     * Volatile so a write from one thread is seen by readers on other threads without extra
     * locking.
     */
    public static volatile WritingService instance;

    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable uiRefresh;
    private PowerManager.WakeLock wake;
    MediaPlayer player;
    private MediaPlayer countdownPlayer;
    private MediaPlayer minuteBellPlayer;
    private ToneGenerator tone;
    private Runnable toneDone;

    private PacedMeter core = new PacedMeter();
    private final TimeTracker minutes;
    private ContextTracker writingContext = new ContextTracker();

    private boolean foreground;
    private boolean uiVisible;
    boolean diagnostic;
    int revision;
    private RevisionCounter rowRevision;

    final Countdown countdown = new Countdown();
    private JSONArray projects = new JSONArray();
    private JSONArray projectDrafts = new JSONArray();
    private JSONArray pendingProjects;
    private JSONObject pendingPlan;
    private JSONArray pendingRestore;
    private JSONObject restorePreview;
    private JSONObject previewLine;
    private JSONObject settings;
    private JSONArray history;
    private RecordLedger records;
    private JSONObject recordEvent;
    private long recordExpiresAt;
    private final AnnouncementQueue announcements;
    private boolean announcementAudible;
    private long announcementGuardUntil;
    private JSONArray screenHistory, screenHistorySource;
    private int screenHistoryCount = -1;
    private final BreakSchedule breaks = new BreakSchedule();
    private int dataRevision;
    private long lastSave, lastNotify;
    private long noticeAt;

    private MotionSensor sensor;

    int micLevel;
    boolean voiceWanted;
    String voiceStatus;
    private String lastHeard;
    private String notice;
    String voicePhase;
    String voiceOutcome;
    String voiceFeedback;
    long voiceResultAt;
    private long voiceLatencyMs;
    private long voiceResponseMs;

    final VoiceControl voiceControl;

    private VoiceEngine voice;
    private SubscriptionManager subscriptions;
    private long lastSubscriptionCheck;

    private PageIndex scroll;
    private JSONArray scrollCatalogue;

    private String announcedLine;

    private final SanctifyState sanctify;
    private JSONObject sanctifyEvent;
    private String sanctifyMissClip;
    private JSONObject sanctifyMissEvent;
    private long sanctifyMissExpiresAt;

    private boolean minuteBellAudible;

    private final LicenseChecker license;

    private JSONObject licenseStore;

    private int enrollSlot;

    private final Runnable ticker;

    /**
     * Every final field is assigned inside the try block.
     */
    public WritingService() {
        try {
            TimeTracker tracker = new TimeTracker();
            tracker.label = "";
            tracker.markedAt = -1L;
            minutes = tracker;
            announcements = new AnnouncementQueue(new AnnouncementSink(this));
            voiceStatus = "שליטה קולית כבויה";
            lastHeard = "";
            notice = "";
            voicePhase = "off";
            voiceOutcome = "";
            voiceFeedback = "";
            VoiceControl control = new VoiceControl();
            control.enabled = true;
            control.lastCommandAt = -10000L;
            control.lastCommand = "";
            control.lastHeard = "";
            voiceControl = control;
            WritingService service = this;
            // Maps a raw line index to the index shown on screen.
            voiceControl.indexMapper = index -> service.shown(index);
            scroll = new PageIndex();
            scrollCatalogue = new JSONArray();
            announcedLine = "";
            SanctifyState state = new SanctifyState();
            state.phrase = "";
            state.clip = "";
            sanctify = state;
            license = new LicenseChecker();
            licenseStore = new JSONObject();
            enrollSlot = -1;
            ticker = new ServiceTask(this, 2);
        } catch (Throwable thrown) {
            // The throw keyword tells the compiler this branch never falls through, so the final
            // fields assigned in the try block still count as definitely assigned. Any failure,
            // checked or not, leaves the constructor as an unchecked throwable.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Builds a key from the label, the number of segment costs and the total paid. For example,
     * label "A" with 3 segments and 120 paid gives "A:3:120". Two states that agree on all three
     * fields produce the same key.
     */
    private String minuteKey() { return core.label + ":" + core.segmentCosts.size() + ":" + core.totalPaid; }
}
