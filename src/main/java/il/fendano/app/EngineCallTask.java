/*
 * Packs the arguments for one VoiceEngine.decodeCaptured call into a Runnable so the call can run
 * later. Every value is captured at construction and passed through unchanged, including the
 * current and epoch counters, the confirmation and playback-overlap flags, and the echo count.
 */
package il.fendano.app;

public final class EngineCallTask implements Runnable {
    public final VoiceEngine engine;
    public final SpeechChunk chunk;
    public final boolean testing;
    public final int current;
    public final int epoch;
    public final boolean confirmation;
    public final boolean playbackOverlap;
    public final int echoCount;
    public EngineCallTask(VoiceEngine engine, SpeechChunk chunk, boolean testing, int current,
                   int epoch, boolean confirmation, boolean playbackOverlap, int echoCount) {
        this.engine = engine;
        this.chunk = chunk;
        this.testing = testing;
        this.current = current;
        this.epoch = epoch;
        this.confirmation = confirmation;
        this.playbackOverlap = playbackOverlap;
        this.echoCount = echoCount;
    }
    @Override
    public void run() {
        VoiceEngine.decodeCaptured(engine, chunk, testing, current, epoch, confirmation, playbackOverlap,
                echoCount);
    }
}
