/*
 * Makes an executor create its threads through VoiceEngine.newMicrophoneThread.
 */
package il.fendano.app;

import java.util.concurrent.ThreadFactory;

public final class EngineThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable task) {
        return VoiceEngine.newMicrophoneThread(task);
    }
}
