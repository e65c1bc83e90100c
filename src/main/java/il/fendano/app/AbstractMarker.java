/*
 * Declares an empty abstract class with no members or behaviour.
 */
package il.fendano.app;

public abstract class AbstractMarker {
}
