package il.fendano.app;

/**
 * For the given id, kind 0 loads models and starts; any other kind launches the capture task.
 */
public final class EngineStateTask implements Runnable {
    public final int kind;
    public final VoiceEngine engine;
    public final int id;
    public EngineStateTask(VoiceEngine engine, int id, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.id = id;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0: VoiceEngine.loadModelsAndStart(engine, id); break;
            default: VoiceEngine.launchCaptureTask(engine, id);
        }
    }
}
