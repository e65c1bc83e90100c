/*
 * Empty abstract class that declares no fields or methods.
 */
package il.fendano.app;

public abstract class ComponentBase {}
