/*
 * Runnable that defers one of two static calls chosen by kind. Kind 0 casts its fields to a Bridge
 * and two strings for Bridge.runAction. Any other kind casts them to a WritingService, a
 * ToneGenerator and a Runnable for relayToneDone. Fields that do not match the kind throw
 * ClassCastException when run.
 */
package il.fendano.app;

import android.media.ToneGenerator;

/** Runs either a deferred bridge action or a tone completion, selected by kind. */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public TaskRunnable(Object target, Object first, Object second, int kind) {
        this.kind = kind; this.target = target; this.first = first; this.second = second;
    }
    @Override public final void run() {
        switch (kind) {
            case 0: MainActivity.Bridge.runAction((MainActivity.Bridge) target,
                    (String) first, (String) second); break;
            default: WritingService.relayToneDone((WritingService) target,
                    (ToneGenerator) first, (Runnable) second); break;
        }
    }
}
