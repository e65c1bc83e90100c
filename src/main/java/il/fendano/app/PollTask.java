/*
 * Runs polling loops chosen by kind; each run does its work and posts itself again on the owner's
 * handler. Kind 0 refreshes a sensor monitor every 5 s. Kind 1 keeps MainActivity attached to
 * WritingService and sets keep-screen-on every second. Any other kind ticks WritingService, with a
 * delay tied to its countdown. Kind 0 ends itself once the monitor is paused; the other loops run
 * until their handler's callbacks are removed.
 */
package il.fendano.app;

import android.view.WindowManager;

import org.json.JSONObject;

public final class PollTask implements Runnable {
    public final int kind;
    public final Object owner;
    public PollTask(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0: {
                BleSensorMonitor sensor = (BleSensorMonitor) owner;
                // Skipping the repost while paused ends this loop, and SensorActionTask kind 0
                // also clears the handler.
                if (!sensor.paused) {
                    sensor.update();
                    sensor.handler.postDelayed(this, 5_000L);
                }
                break;
            }
            case 1: {
                WritingService service = WritingService.instance;
                MainActivity activity = (MainActivity) owner;
                // Only a resumed activity starts the service. The service value read above stays
                // null, so attaching waits for a later tick.
                if (service == null && activity.resumed) activity.ensureService();
                if (service != null) {
                    activity.attach(service);
                    service.setUiVisible(activity.resumed);
                }
                if (service != null) {
                    try {
                        JSONObject state = new JSONObject(service.state());
                        // Keeps the screen on only if keepAwake (default true) is set and either a
                        // session is running or a countdown is active. A missing settings, session
                        // or countdown object throws; that is ignored and the window flag stays as
                        // it was.
                        boolean active = state.getJSONObject("settings").optBoolean("keepAwake", true)
                                && (state.getJSONObject("session").optBoolean("running")
                                || state.getJSONObject("countdown").optBoolean("active"));
                        if (active) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } catch (Exception ignored) {
                    }
                }
                // Reposts even when no service exists, so the activity keeps checking every
                // second.
                activity.handler.postDelayed(this, 1_000);
                break;
            }
            default: {
                WritingService service = (WritingService) owner;
                service.tick();
                // Aims to wake 600 ms after countdown.expiry, clamped to 1..200 ms. For
                // example, 450 ms left waits 200, 30 left waits 30, and past due waits 1.
                long delay = service.countdown.armed ? Math.max(1,
                        Math.min(200, service.countdown.expiry + 600 - service.now())) : 200;
                service.handler.postDelayed(this, delay);
            }
        }
    }
}
