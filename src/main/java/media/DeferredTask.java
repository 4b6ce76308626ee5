/*
 * Runnable that stops the indexing service if no job is running when it executes.
 */
package media;

import io.quaveria.offlinefilesearch.IndexingForegroundService;

/**
 * Posted when the service is started while no job runs: if still nothing runs when it is handled,
 * the service stops, so an idle start does not leave the notification up.
 */
public final class DeferredTask implements Runnable {
    public final IndexingForegroundService service;
    public final int kind;

    public DeferredTask(IndexingForegroundService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The check happens when the task runs, not when it is posted, so a job started in between
        // keeps the service up.
        if (!this.service.runtime.isAnyJobRunning()) {
            this.service.stopIndexingService();
        }
    }
}
