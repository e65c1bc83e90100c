package il.fendano.app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs VoiceEngine.deliverRecognition later with arguments fixed at construction. claimed,
 * delivery and done are shared object references, so the submitter and this task see the same flag
 * and latches.
 */
public final class EngineJobTask implements Runnable {
    public final VoiceEngine engine;
    public final AtomicBoolean claimed;
    public final int sessionId;
    public final int generation;
    public final DeliveryLatch delivery;
    public final String text;
    public final long timestamp;
    public final boolean isFinal;
    public final String command;
    public final long elapsed;
    public final CountDownLatch done;
    public EngineJobTask(VoiceEngine engine, AtomicBoolean claimed, int sessionId, int generation,
                  DeliveryLatch delivery, String text, long timestamp, boolean isFinal,
                  String command, long elapsed, CountDownLatch done) {
        this.engine = engine;
        this.claimed = claimed;
        this.sessionId = sessionId;
        this.generation = generation;
        this.delivery = delivery;
        this.text = text;
        this.timestamp = timestamp;
        this.isFinal = isFinal;
        this.command = command;
        this.elapsed = elapsed;
        this.done = done;
    }
    @Override
    public void run() {
        VoiceEngine.deliverRecognition(engine, claimed, sessionId, generation, delivery, text,
                timestamp, isFinal, command, elapsed, done);
    }
}
