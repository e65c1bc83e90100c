package il.fendano.app;

import java.util.LinkedHashMap;

/** Immutable constructor values plus an ordered map of attributes that is filled in later. */
public final class TextSegment {
    public final String key;
    public final String text;
    public final String audioFile;
    public final String voice;
    public final int order;
    public final boolean enabled;
    /**
     * Only the reference is final. Entries are added after construction and iterate in insertion
     * order; with the raw type, values come back as Object.
     */
    public final LinkedHashMap attributes = new LinkedHashMap();

    public TextSegment(String key, String text, String audioFile, String voice, int order, boolean enabled) {
        this.key = key;
        this.text = text;
        this.audioFile = audioFile;
        this.voice = voice;
        this.order = order;
        this.enabled = enabled;
    }
}
