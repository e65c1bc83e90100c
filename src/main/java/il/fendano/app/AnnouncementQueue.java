package il.fendano.app;

import android.media.MediaPlayer;

/** Plays a list of announcement clips in order through the {@link WritingService} player. */
public final class AnnouncementQueue {
    public final ServiceHolder service;
    /** Volume 1-100. */
    public int volume;

    public AnnouncementQueue(ServiceHolder service) {
        this.service = service;
    }

    /**
     * Generation counter: invalidates callbacks of clips started before a {@link #reset()}, so equal
     * {@link #position} indices can't replay a stale clip after a cancel-and-repopulate.
     */
    public long generation;

    public String[] clips = new String[0];
    /** Index of the clip currently playing (or next to play). */
    public int position;
    /**
     * Set once the "marked.mp3" fallback has been queued and never cleared; while set, clips not starting with
     * "sanctify" are played with the marked flag.
     */
    public boolean markedOnce;

    /** Whether clips remain to be played. */
    public final synchronized boolean hasRemaining() {
        return position < clips.length;
    }

    /** Stops playback and empties the queue. */
    public final synchronized void reset() {
        // Bumping generation first turns every callback already handed to the player into a no-op,
        // even if the repopulated queue reuses the same indices.
        generation++;
        clips = new String[0];
        position = 0;
        service.service.stopAnnouncementOutput();
    }

    /** Sets the announcement volume (capped at 100); 0 or less stops the queue instead. */
    public final synchronized void setVolume(int volume) {
        if (volume <= 0) {
            reset();
            return;
        }
        // Values above 100 are clamped, so 150 stores 100.
        this.volume = Math.min(100, volume);
        MediaPlayer player = service.service.player;
        if (player != null) {
            // For example, volume 40 gives 0.4 on both channels.
            float v = (float) this.volume / 100;
            player.setVolume(v, v);
        }
    }

    /**
     * Not synchronized; the calls from PlaybackCallback and onFailed already hold the queue lock.
     * The guard drops a stale generation, a moved position or an index past the end.
     */
    public final void playAt(int index, long generation) {
        if (generation != this.generation || index != position || index >= clips.length) return;
        boolean marked = markedOnce && !clips[index].startsWith("sanctify");
        try {
            service.service.playAnnouncementOutput(clips[index], volume, marked,
                    new PlaybackCallback(this, generation, index, 0),
                    new PlaybackCallback(this, generation, index, 1));
        } catch (RuntimeException e) {
            // The clip could not be started: handle it as a failed clip.
            onFailed(index, generation);
        }
    }

    /** A clip failed: stops the queue and, the first time only, plays "marked.mp3" instead. */
    public final synchronized void onFailed(int index, long generation) {
        if (generation != this.generation || index != position || index >= clips.length) return;
        // This is read before markedOnce is set, so the fallback plays only on the first failure;
        // a later failure, including one of "marked.mp3", just stops the queue.
        boolean skippedMarked = !markedOnce;
        reset();
        if (skippedMarked) {
            markedOnce = true;
            clips = new String[]{"marked.mp3"};
            // this.generation is the value reset() just incremented, so the fallback's callbacks
            // pass the generation check.
            playAt(0, this.generation);
        }
    }
}
