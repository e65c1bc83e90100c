/*
 * Holds a fixed WritingService reference and implements ServiceListener without declaring any
 * methods of its own.
 */
package il.fendano.app;

public final class ServiceHolder implements ServiceListener {
    public final WritingService service;

    public ServiceHolder(WritingService service) {
        this.service = service;
    }
}
