/*
 * Declares no methods; implementing it adds only the type.
 */
package il.fendano.app;

public interface ServiceListener {
}
