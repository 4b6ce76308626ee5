/*
 * Runs one removal of an indexed path through the activity's search engine. When the returned
 * resolution reports a permanent deletion, it clears that path from the index and from three URI
 * lookup caches, and it returns the resolution either way.
 */
package app.search;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import io.quaveria.offlinefilesearch.MainActivity;

import java.util.Collection;

public final class IndexRemovalTask implements Function0 {
    public final String path;
    public final boolean force;
    public final MainActivity activity;

    public IndexRemovalTask(MainActivity activity, String path, boolean force) {
        this.activity = activity;
        this.path = path;
        this.force = force;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        // The force flag reaches the engine only through the SearchClauseBuilder2, and the
        // engine's result is cast to DeleteResolution.
        DeleteResolution deleteResolution = (DeleteResolution) activity.getSearchEngine().withResolvedIndexedFile(this.path, new SearchClauseBuilder2(activity, this.force));
        boolean permanentlyDeleted = deleteResolution.permanentlyDeleted;
        String deletedPath = deleteResolution.path;
        if (permanentlyDeleted) {
            try {
                // Any exception from index removal is dropped, so the cache evictions below still
                // run.
                activity.getSearchEngine().removeIndexedPaths(CollectionsKt.listOf(deletedPath));
            } catch (Exception ignored) {
                // Index cleanup is best effort.
            }
            MediaStoreThumbnails.uriCache.remove(deletedPath);
            MediaUriResolver.uriByPath.remove(deletedPath);
            MediaUriResolver.uriByName.remove(deletedPath);
        }
        return deleteResolution;
    }
}
