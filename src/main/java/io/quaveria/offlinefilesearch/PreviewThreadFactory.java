/*
 * Thread factory for preview work. It names each new thread "preview-" plus the next value of the
 * activity's request counter.
 */
package io.quaveria.offlinefilesearch;

import java.util.concurrent.ThreadFactory;

/**
 * Names the threads of MainActivity's preview executor, numbered by the activity's request counter.
 */
public final class PreviewThreadFactory implements ThreadFactory {
    public final MainActivity activity;
    public final int kind;

    public PreviewThreadFactory(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // The counter is shared with the activity's requests, so thread numbers rise but can skip
        // values. Example: after requests 1 to 4 the next thread is "preview-5".
        return new Thread(runnable, "preview-" + this.activity.getRequestCounter().incrementAndGet());
    }
}
