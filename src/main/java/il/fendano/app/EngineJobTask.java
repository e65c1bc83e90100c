/*
 * Packs one VoiceEngine.deliverRecognition call into a Runnable. It captures the recognized text,
 * its reason, start offset, decode time and preview flag. The AtomicBoolean, DeliveryLatch and
 * CountDownLatch are held by reference, so when the task runs, deliverRecognition works on the
 * same instances the creator holds.
 */
package il.fendano.app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EngineJobTask implements Runnable {
    public final VoiceEngine engine;
    /**
     * deliverRecognition sees this flag's value at run time, not its value when the task was
     * built.
     */
    public final AtomicBoolean deliverable;
    public final int current;
    public final int epoch;
    public final DeliveryLatch early;
    public final String recognizedText;
    public final long startOffset;
    public final boolean forPreview;
    public final String recognizedReason;
    public final long decodeMilliseconds;
    public final CountDownLatch latch;
    public EngineJobTask(VoiceEngine engine, AtomicBoolean deliverable, int current, int epoch,
                  DeliveryLatch early, String recognizedText, long startOffset, boolean forPreview,
                  String recognizedReason, long decodeMilliseconds, CountDownLatch latch) {
        this.engine = engine;
        this.deliverable = deliverable;
        this.current = current;
        this.epoch = epoch;
        this.early = early;
        this.recognizedText = recognizedText;
        this.startOffset = startOffset;
        this.forPreview = forPreview;
        this.recognizedReason = recognizedReason;
        this.decodeMilliseconds = decodeMilliseconds;
        this.latch = latch;
    }
    @Override
    public void run() {
        VoiceEngine.deliverRecognition(engine, deliverable, current, epoch, early, recognizedText,
                startOffset, forPreview, recognizedReason, decodeMilliseconds, latch);
    }
}
