package il.fendano.app;

/**
 * Holds one final WritingService reference and nothing else.
 */
public final class ServiceHolder2 {
        public final WritingService service;
        public ServiceHolder2(WritingService service) {
            this.service = service;
        }
    }
