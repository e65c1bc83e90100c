/*
 * Defers a VoiceEngine lifecycle step: kind 0 loads models and starts, and any other kind launches
 * the capture task, each with the current value captured when the task was built.
 */
package il.fendano.app;

public final class EngineStateTask implements Runnable {
    public final int kind;
    public final VoiceEngine engine;
    public final int current;
    public EngineStateTask(VoiceEngine engine, int current, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.current = current;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0: VoiceEngine.loadModelsAndStart(engine, current); break;
            default: VoiceEngine.launchCaptureTask(engine, current);
        }
    }
}
