/*
 * Records an expiry 10000 past the given time and raises the armed flag.
 */
package il.fendano.app;

public final class Cooldown {
    public long expiry;
    public boolean armed;

    public final void arm(long now) {
        expiry = now + 10000L;
        armed = true;
    }

    public final boolean isArmed() {
        return armed;
    }
}
