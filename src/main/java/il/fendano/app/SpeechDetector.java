package il.fendano.app;

/**
 * Speech-activity state machine over 16 kHz PCM: collects one stretch of speech, with pre-roll, and cuts it into
 * {@link SpeechChunk}s at a pause or when the buffer fills. Times are in milliseconds.
 */
public final class SpeechDetector {
    /** Ring of the most recent samples, used as pre-roll when speech starts. */
    public final float[] ringBuffer = new float[3072 * 2];
    /**
     * ringIndex is the next slot to overwrite, so it also points at the oldest sample.
     */
    public int ringIndex;
    /** Whether a capture has started. */
    public boolean capturing;
    /**
     * 102400 samples is 6.4 s at 16 kHz. The test path caps its captures lower, at 64000
     * samples (4 s).
     */
    public final float[] speechBuffer = new float[102400];
    public int speechLength;
    /** When set, incoming samples are appended to the current capture directly, up to 64000 samples. */
    public boolean testing;
    public int speechSamples;
    public int silentSamples;
    /** Consecutive input above the speech threshold before a capture starts. */
    public int preRollSamples;
    public long lastSpeechTime;
    public long startTime;
    /** Set after a capture hit the buffer limit; input is then only watched for a pause or 2 s of idling. */
    public boolean finished;
    public int idleSamples;
    /** Early copy of the current capture, made during a pause that is not yet long enough to end it. */
    public DeliveryLatch pending;
    /** Whether {@link #pending} was already made for the current capture. */
    public boolean holdingChunk;

    /**
     * Hysteresis: a capture starts at level 0.55 or above and counts as speech while the level
     * stays at 0.32 or above.
     */
    public float silenceThreshold = .32f;
    public float speechThreshold = .55f;

    /**
     * Feeds {@code len} samples and returns a chunk of completed speech or null. {@code level} is the measured
     * speech level, compared against {@link #speechThreshold} and {@link #silenceThreshold} (hysteresis).
     */
    public final SpeechChunk feed(short[] pcmBuffer, int len, long samplePtsUs, float level) {
        double rms = 0;
        for (int i = 0; i < len; i++) {
            // Dividing by 32768 maps a short to [-1, 1).
            double sample = pcmBuffer[i] / 32768.0;
            rms += sample * sample;
        }
        Math.sqrt(rms / Math.max(1, len));
        boolean speech = level >= speechThreshold;

        if (finished) {
            // Wait for a pause or for 2 s of input, then flag that the detector is free again.
            idleSamples += len;
            // Any block that is not quiet restarts the count; 3072 samples is 192 ms of
            // consecutive quiet.
            silentSamples = level < silenceThreshold ? silentSamples + len : 0;
            if (silentSamples >= 3072) {
                reset();
                // This is set after reset(), because reset() clears it.
                endPending = true;
            } else if (idleSamples >= 16000 * 2) { // 2 s at 16 kHz
                idleSamples = 0;
                // finished stays set; only the idle count restarts, so the flag is raised again
                // every 2 s.
                endPending = true;
            }
            return null;
        }

        if (testing) {
            // For example, a block of 320 samples moves the start back by 20.
            if (startTime < 0) startTime = samplePtsUs - len * 1000L / 16000;
            int remaining = 64000 - speechLength;
            int toCopy = Math.min(len, remaining); // copy only what fits
            for (int i = 0; i < toCopy; i++) {
                speechBuffer[speechLength++] = pcmBuffer[i] / 32768.0f;
            }
            if (level >= silenceThreshold) {
                if (pending != null) pending.cancel(); // speech resumed: the early copy is outdated
                silentSamples = 0;
                speechSamples += len;
                lastSpeechTime = samplePtsUs;
            } else {
                silentSamples += len;
            }
            // 2048 samples is 128 ms of speech; 16000 * 416 / 1000 = 6656 samples is a 416 ms
            // pause.
            boolean done = speechSamples >= 2048 && silentSamples >= 16000 * 416 / 1000;
            boolean full = speechLength >= 64000;
            if (!done && !full) {
                flush();
                return null;
            }
            SpeechChunk chunk = new SpeechChunk(
                    java.util.Arrays.copyOf(speechBuffer, speechLength),
                    startTime, speechSamples > 0 ? lastSpeechTime : samplePtsUs, true, !done && speechSamples >= 2048);
            // Hand the pending early copy over with the chunk unless it was cancelled.
            if (!chunk.full) {
                if (pending != null) {
                    boolean cancelled;
                    synchronized (pending) {
                        cancelled = pending.cancelled;
                    }
                    if (!cancelled) {
                        chunk.ticket = pending;
                        pending = null;
                    }
                }
            }
            // reset() would cancel a pending latch still held here. A handed-over latch was
            // cleared above and is not cancelled.
            reset();
            return chunk;
        }

        if (speech) preRollSamples += len;
        else preRollSamples = 0;

        // 1024 samples (64 ms) of consecutive speech-level input starts a capture.
        if (!capturing && preRollSamples >= 1024) {
            capturing = true;
            speechLength = 0;
            silentSamples = 0;
            speechSamples = 0;
            for (int i = 0; i < ringBuffer.length; i++) { // copy the pre-roll, oldest sample first
                speechBuffer[speechLength++] = ringBuffer[(ringIndex + i) % ringBuffer.length];
            }
            // Backdate the start by the pre-roll and the current block.
            startTime = samplePtsUs - (ringBuffer.length + len) * 1000L / 16000;
        }
        if (capturing) {
            // Samples past the buffer end are dropped, but the block still counts toward
            // speechSamples or silentSamples.
            int toCopy = Math.min(len, speechBuffer.length - speechLength); // copy only what fits
            for (int i = 0; i < toCopy; i++) {
                speechBuffer[speechLength++] = pcmBuffer[i] / 32768.0f;
            }
            if (level >= silenceThreshold) {
                if (pending != null) pending.cancel(); // speech resumed: the early copy is outdated
                silentSamples = 0;
                speechSamples += len;
                lastSpeechTime = samplePtsUs;
            } else {
                silentSamples += len;
            }
            if (silentSamples >= 16000 * 416 / 1000 || speechLength >= speechBuffer.length) {
                boolean full = speechLength >= speechBuffer.length;
                // A capture with under 2048 speech samples is discarded, yet the detector is still
                // reset.
                SpeechChunk chunk = speechSamples < 2048
                        ? null
                        : new SpeechChunk(
                                java.util.Arrays.copyOf(speechBuffer, speechLength), startTime, lastSpeechTime, false, full);
                // Hand the pending early copy over with the chunk unless it was cancelled.
                if (chunk != null && !chunk.full) {
                    if (pending != null) {
                        boolean cancelled;
                        synchronized (pending) {
                            cancelled = pending.cancelled;
                        }
                        if (!cancelled) {
                            chunk.ticket = pending;
                            pending = null;
                        }
                    }
                }
                reset(); // pause or full: either way reset
                // This is assigned after reset(), which clears finished.
                finished = full;
                return chunk;
            }
            flush();
        }
        // The ring is written only when no chunk was returned; after a capture ends, reset() has
        // already zeroed it.
        for (int i = 0; i < len; i++) {
            ringBuffer[ringIndex] = pcmBuffer[i] / 32768.0f;
            ringIndex = (ringIndex + 1) % ringBuffer.length;
        }
        return null;
    }

    /**
     * During a pause that is long enough but not yet final, keeps a copy of the capture so far, padded with
     * silence to the full pause length, as {@link #pending}; at most once per capture.
     */
    public final void flush() {
        if (!holdingChunk) {
            // Thresholds: 1536 samples (96 ms) of silence, under 6656 (416 ms), and at least 2048
            // samples (128 ms) of speech.
            if (silentSamples >= 16000 * 96 / 1000 && silentSamples < 16000 * 416 / 1000 && speechSamples >= 16000 * 128 / 1000) {
                // For example, speechLength 20000 and silentSamples 2000 give 20000 + 6656 - 2000
                // = 24656. The tail beyond speechLength stays zero, which is the padding.
                int kept = speechLength + (16000 * 416 / 1000) - silentSamples;
                if (kept < 102400) {
                    float[] body = new float[kept];
                    System.arraycopy(speechBuffer, 0, body, 0, speechLength);
                    holdingChunk = true;
                    pending = new DeliveryLatch(startTime, body, lastSpeechTime, testing);
                }
            }
        }
    }

    /** Returns the detector to its initial state. */
    public final void reset() {
        // Cancelling first stops an early copy made for this capture from outliving the reset.
        if (pending != null) pending.cancel();
        pending = null;
        holdingChunk = false;
        idleSamples = 0;
        preRollSamples = 0;
        speechSamples = 0;
        silentSamples = 0;
        speechLength = 0;
        ringIndex = 0;
        lastSpeechTime = 0;
        startTime = 0;
        endPending = false;
        finished = false;
        testing = false;
        capturing = false;
        // Zeroing the ring keeps audio from before the reset out of the next capture's pre-roll.
        java.util.Arrays.fill(ringBuffer, 0);
    }

    /** Set when the detector became free again after {@link #finished}. */
    public boolean endPending;
}
