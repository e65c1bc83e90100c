/*
 * Caps running work at two tasks. tryExecute reserves a slot under this instance's lock before
 * passing a wrapped task to the executor. The DispatchTask that wraps it (kind 6) gives the slot
 * back when the work ends.
 */
package il.fendano.app;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

// Allows at most two submitted tasks to be pending or running at once.
public final class BoundedExecutor {
    public final Executor executor;
    /**
     * Guarded by this instance's monitor, and DispatchTask decrements it inside
     * synchronized(executor).
     */
    public int activeCount;
    public BoundedExecutor(ExecutorService executor) {
        this.executor = executor;
    }
    public synchronized boolean tryExecute(Runnable work) {
        if (activeCount >= 2) return false;
        activeCount++;
        try {
            executor.execute(new DispatchTask(this, work, 6));
            return true;
        } catch (RuntimeException failure) {
            // Gives the slot back if the executor rejects the task, so a refused submission does
            // not hold it forever.
            activeCount--;
            throw failure;
        }
    }
}
