/*
 * Lazily creates the shared IndexingRuntime held in its static instance field and returns that
 * same object on later calls.
 */
package app.search;

import android.content.Context;

import io.quaveria.offlinefilesearch.IndexingRuntime;

public final class IndexingRuntimeProvider {
    public final IndexingRuntime getRuntime(Context context) {
        if (IndexingRuntime.instance != null)
            return IndexingRuntime.instance;
        synchronized (this) {
            // Checked again under the lock so that racing callers build only one runtime.
            if (IndexingRuntime.instance != null)
                return IndexingRuntime.instance;
            IndexingRuntime indexingRuntime = new IndexingRuntime(context, null);
            IndexingRuntime.instance = indexingRuntime;
            return indexingRuntime;
        }
    }
}
