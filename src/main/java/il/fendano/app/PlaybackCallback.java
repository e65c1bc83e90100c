/*
 * Completion or failure callback for one clip, bound to the queue generation and index at which
 * playAt started it.
 */
package il.fendano.app;

/**
 * Callback for one announcement clip: kind 0 advances the queue when the clip completes, any other kind reports
 * the clip as failed.
 */
public final class PlaybackCallback implements Runnable {
    public final int kind;
    public final AnnouncementQueue queue;
    public final long generation;
    public final int index;

    public PlaybackCallback(AnnouncementQueue queue, long generation, int index, int kind) {
        this.kind = kind;
        this.queue = queue;
        this.generation = generation;
        this.index = index;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                // Locks the same monitor as the queue's synchronized methods, so advancing
                // position cannot interleave with reset or onFailed.
                synchronized (queue) {
                    if (generation == queue.generation) {
                        int position = queue.position;
                        if (index == position) {
                            String[] clips = queue.clips;
                            if (index < clips.length) {
                                position++;
                                queue.position = position;
                                // With three clips, index 1 completing sets position to 2 and
                                // plays clip 2; index 2 completing sets position to 3 and empties
                                // clips.
                                if (position < clips.length) queue.playAt(position, generation);
                                else queue.clips = new String[0]; // keep position for hasRemaining
                            }
                        }
                    }
                }
                return;
            default:
                // onFailed runs its own stale check, so an outdated failure is ignored.
                queue.onFailed(index, generation);
                return;
        }
    }
}
