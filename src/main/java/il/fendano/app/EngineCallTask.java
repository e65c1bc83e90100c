package il.fendano.app;

/**
 * Holds the arguments for VoiceEngine.decodeCaptured so the call can run later on whichever thread
 * executes this task. The values are fixed at construction.
 */
public final class EngineCallTask implements Runnable {
    public final VoiceEngine engine;
    public final SpeechChunk chunk;
    public final boolean trailing;
    public final int startOffset;
    public final int length;
    public final boolean looping;
    public final boolean claimed;
    public final int generation;
    public EngineCallTask(VoiceEngine engine, SpeechChunk chunk, boolean trailing, int startOffset,
                   int length, boolean looping, boolean claimed, int generation) {
        this.engine = engine;
        this.chunk = chunk;
        this.trailing = trailing;
        this.startOffset = startOffset;
        this.length = length;
        this.looping = looping;
        this.claimed = claimed;
        this.generation = generation;
    }
    @Override
    public void run() {
        VoiceEngine.decodeCaptured(engine, chunk, trailing, startOffset, length, looping, claimed,
                generation);
    }
}
