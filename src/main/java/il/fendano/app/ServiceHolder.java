package il.fendano.app;

/**
 * Implements Tag while only holding the given service.
 */
public final class ServiceHolder implements Tag {
    public final WritingService service;

    public ServiceHolder(WritingService service) {
        this.service = service;
    }
}
