package il.fendano.app;

// Delivery state of a sample buffer; cancelling wakes any waiter.
public final class DeliveryLatch {
    public boolean claimed;
    public boolean delivered;
    public boolean cancelled;
    public final float[] samples;
    public final long startOffset;
    public final long endTime;
    public final boolean testing;
    public DeliveryLatch(long startOffset,float[] samples,long endTime,boolean testing){
        this.samples=samples;this.startOffset=startOffset;this.endTime=endTime;this.testing=testing;
    }

    public final synchronized boolean isDelivered() {
        // A cancelled buffer never counts as delivered.
        return delivered && !cancelled;
    }

    public final synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }

    public final synchronized void cancelIfUndelivered() {
        // A buffer that was already delivered is left as it is.
        if (!delivered) {
            cancel();
        }
    }

    // Waits at most 50 ms once, then reports whether the buffer was delivered and not cancelled.
    public final synchronized boolean awaitDelivery() throws InterruptedException {
        if (!delivered && !cancelled) {
            // This is a single timed wait with no loop. A timeout or spurious wakeup returns
            // false, so callers poll again.
            wait(50L);
        }
        return delivered && !cancelled;
    }
}
