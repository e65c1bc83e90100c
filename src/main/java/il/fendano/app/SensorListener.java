/*
 * The constructor stores the given service as is, null included, and adds no behaviour.
 */
package il.fendano.app;

/**
 * Holds one final WritingService reference and nothing else.
 */
public final class SensorListener {
        public final WritingService service;
        public SensorListener(WritingService service) {
            this.service = service;
        }
    }
