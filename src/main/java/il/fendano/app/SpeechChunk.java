package il.fendano.app;

/** A stretch of captured speech produced by {@link SpeechDetector}; times are in milliseconds. */
public final class SpeechChunk {
    /** The captured 16 kHz audio, scaled to [-1, 1). */
    public final float[] samples;
    public final long startTime;
    public final long endTime;
    /** True when the chunk came from a microphone test capture ({@link SpeechDetector#testing}). */
    public final boolean testing;
    /** True when the capture was cut at the buffer limit rather than at a pause. */
    public final boolean full;
    /** The detector's pending early segment, handed over with this chunk; null if there was none. */
    public DeliveryLatch ticket;

    /**
     * SpeechDetector passes Arrays.copyOf of its buffer, so later captures do not overwrite these
     * samples.
     */
    public SpeechChunk(float[] samples, long startTime, long endTime, boolean testing, boolean full) {
        this.samples = samples;
        this.startTime = startTime;
        this.endTime = endTime;
        this.testing = testing;
        this.full = full;
    }
}
