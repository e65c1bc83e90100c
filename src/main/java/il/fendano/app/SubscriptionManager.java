/*
 * Declares an interface with no members, so implementing it requires nothing.
 */
package il.fendano.app;

public interface SubscriptionManager {
}
