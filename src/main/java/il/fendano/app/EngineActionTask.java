/*
 * Defers one of two VoiceEngine reports about a speech chunk: kind 0 reports that it is too long,
 * and any other kind reports a full queue. The current and epoch values and the testing flag
 * captured at construction are passed through unchanged.
 */
package il.fendano.app;

public final class EngineActionTask implements Runnable {
    public final int kind;
    public final VoiceEngine engine;
    public final int current;
    public final int epoch;
    public final SpeechChunk chunk;
    public final boolean testing;
    public EngineActionTask(VoiceEngine engine, int current, int epoch, SpeechChunk chunk, boolean testing,
                     int kind) {
        this.kind = kind;
        this.engine = engine;
        this.current = current;
        this.epoch = epoch;
        this.chunk = chunk;
        this.testing = testing;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0: VoiceEngine.reportTooLong(engine, current, epoch, chunk, testing); break;
            default: VoiceEngine.reportQueueFull(engine, current, epoch, chunk, testing);
        }
    }
}
