/*
 * Thread factory for the activity's background work. Every thread it makes gets one fixed name.
 */
package io.quaveria.offlinefilesearch;

import java.util.concurrent.ThreadFactory;

/**
 * Names the thread of MainActivity's background executor.
 */
public final class WorkerThreadFactory implements ThreadFactory {
    public final int kind;

    public WorkerThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Each call makes a new thread with the same name, so if several are created they can't be
        // told apart by name.
        return new Thread(runnable, "offline-file-search-worker");
    }
}
