/*
 * Immutable holder for two untyped values, so callers must cast first and second back to the types
 * they stored.
 */
package il.fendano.app;

public final class Pair {
  public final Object first;
  public final Object second;
  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
}
