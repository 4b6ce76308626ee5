package app.search;

import io.quaveria.offlinefilesearch.LocalFileSearchEngine;

/** Runs one of the engine's background jobs, selected by {@link #kind}. */
public final class EngineTask implements Runnable {
    public final int kind;
    public final LocalFileSearchEngine engine;

    /**
     * kind is fixed at construction and chooses the job on every run.
     */
    public EngineTask(LocalFileSearchEngine engine, int kind) {
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        LocalFileSearchEngine engine = this.engine;
        // Kind 0 is the status heartbeat. Every other value, including negatives, starts an index run.
        switch (kind) {
            case 0:
                engine.getStatus();
                return;
            default:
                engine.startIndex();
                return;
        }
    }
}
