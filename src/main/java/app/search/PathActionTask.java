/*
 * Runs one action over a list of file paths for the activity as a no-argument function, chosen by
 * mode: 0 deletes the files, 1 opens previews, and any other value removes the paths from the
 * index and from the related URI caches. Each branch returns its result as an Object for the
 * caller to interpret.
 */
package app.search;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import io.quaveria.offlinefilesearch.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class PathActionTask implements Function0 {
    public final int mode;
    public final MainActivity activity;
    public final List paths;

    /**
     * This constructor always selects mode 2, the trash branch.
     */
    public PathActionTask(MainActivity activity, List paths) {
        this.mode = 2;
        this.activity = activity;
        this.paths = paths;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return deleteImages(this.paths, this.activity);
            case 1:
                return getPreviews(this.paths, this.activity);
            default:
                return trashImages(this.paths, this.activity);
        }
    }

    public PathActionTask(List paths, MainActivity activity, int mode) {
        this.mode = mode;
        this.paths = paths;
        this.activity = activity;
    }

    private static Object deleteImages(List paths, MainActivity activity) {
        ArrayList deleted = new ArrayList();
        for (Object obj : (Iterable) paths) {
            // Only paths whose File.delete succeeded are removed from the index and reported;
            // failed deletions are dropped without notice.
            if (new File((String) obj).delete()) {
                deleted.add(obj);
            }
        }
        activity.getSearchEngine().removeIndexedPaths(deleted);
        // Result map: trashed is the number deleted, permanent is true, and paths lists only the
        // deleted files.
        return MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("trashed", Integer.valueOf(deleted.size())), new kotlin.Pair("cancelled", Boolean.FALSE), new kotlin.Pair("permanent", Boolean.TRUE), new kotlin.Pair("paths", deleted)});
    }

    private static Object trashImages(List paths, MainActivity activity) {
        // This branch does not touch the files; trashed reports the count that removeIndexedPaths
        // returns, and paths echoes the whole input.
        int removedCount = activity.getSearchEngine().removeIndexedPaths((Collection) paths);
        for (String path : (List<String>) paths) {
            ConcurrentHashMap thumbnailCache = MediaStoreThumbnails.uriCache;
            // A null path fails here with a NullPointerException, after the caches for earlier
            // paths have already been cleared.
            path.getClass();
            MediaStoreThumbnails.uriCache.remove(path);
            MediaUriResolver.uriByPath.remove(path);
            MediaUriResolver.uriByName.remove(path);
        }
        return MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("trashed", Integer.valueOf(removedCount)), new kotlin.Pair("cancelled", Boolean.FALSE), new kotlin.Pair("permanent", Boolean.FALSE), new kotlin.Pair("paths", paths)});
    }

    private static Object getPreviews(List paths, MainActivity activity) {
        Iterable<String> iterable = paths;
        // The output holds one preview per input path, in input order.
        ArrayList previews = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (String path : iterable) {
            PreviewCache previewCache = activity.previewManager;
            if (previewCache == null) {
                // Throws if the activity's previewManager has not been set yet.
                Intrinsics.throwUninitializedPropertyAccessException("previewManager");
                throw null;
            }
            previews.add(previewCache.openPreview(path, null, true));
        }
        return previews;
    }
}
