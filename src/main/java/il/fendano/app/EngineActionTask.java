package il.fendano.app;

/**
 * Defers a VoiceEngine report with fixed arguments. Kind 0 reports too long; every other kind
 * reports a full queue.
 */
public final class EngineActionTask implements Runnable {
    public final int kind;
    public final VoiceEngine engine;
    public final int id;
    public final int count;
    public final SpeechChunk chunk;
    public final boolean flag;
    public EngineActionTask(VoiceEngine engine, int id, int count, SpeechChunk chunk, boolean flag,
                     int kind) {
        this.kind = kind;
        this.engine = engine;
        this.id = id;
        this.count = count;
        this.chunk = chunk;
        this.flag = flag;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0: VoiceEngine.reportTooLong(engine, id, count, chunk, flag); break;
            default: VoiceEngine.reportQueueFull(engine, id, count, chunk, flag);
        }
    }
}
