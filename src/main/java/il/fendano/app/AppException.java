/*
 * Checked exception that carries only a message, with no cause attached.
 */
package il.fendano.app;

public final class AppException extends Exception {
    public AppException(String message) { super(message); }
}
