/*
 * Kinds 0 and 1 forward mode and the string argument to the engine's person rename or merge and
 * return its result. Any other kind takes a list of URI strings and keeps those the trash listing
 * no longer reports. It removes each of them from TrashedMediaScanner.trashedUris and deletes
 * cached files whose names start with the URI's hex hash. A restore that affected anything
 * restarts indexing when the activity has file access, and the purge returns a map of the affected
 * count, a false cancelled flag and the affected URIs.
 */
package app.search;

import android.content.Context;

import io.quaveria.offlinefilesearch.IndexingRuntime;
import io.quaveria.offlinefilesearch.LocalFileSearchEngine;
import io.quaveria.offlinefilesearch.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

// Runs an engine task, or drops cached previews of items that are no longer in the trash.
public final class TrashPurgeTask implements Function0 {
    /**
     * 0 renames a person, 1 merges two persons, and any other value runs the trash purge. The
     * MainActivity constructor always sets 2.
     */
    public final int kind;
    /**
     * A MainActivity for the purge, a LocalFileSearchEngine for kinds 0 and 1.
     */
    public final Object source;
    /**
     * For kinds 0 and 1 the first argument passed to the engine; for the purge, compared with
     * "restore".
     */
    public final String mode;
    /**
     * A List of URI strings for the purge, a single String argument for kinds 0 and 1.
     */
    public final Object uris;

    public TrashPurgeTask(MainActivity source, List uris, String mode) {
        kind = 2;
        this.source = source;
        this.uris = uris;
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        String mode = this.mode;
        Object uris = this.uris;
        Object source = this.source;
        switch (kind) {
            case 0:
                // mode and the argument are passed in that order, and the engine's result is
                // returned as is.
                return ((LocalFileSearchEngine) source).renamePersonIdentity(mode, (String) uris);
            case 1:
                return ((LocalFileSearchEngine) source).mergePersonIdentities(mode, (String) uris);
            default: {
                MainActivity activity = (MainActivity) source;
                List requested = (List) uris;
                int defaultFlags = MainActivity.DEFAULT_FLAGS;
                ConcurrentHashMap.KeySetView trashedUris = TrashedMediaScanner.trashedUris;
                Context applicationContext = activity.getApplicationContext();
                Iterable trashedItems = (Iterable) TrashedMediaScanner.listTrashedMedia(applicationContext);
                ArrayList trashedUriList = new ArrayList<>();
                for (Map item : (Iterable<Map>) trashedItems) {
                    Object value = item.get("uri");
                    String uri;
                    // Entries whose uri is missing or not a String are dropped.
                    if (value instanceof String) {
                        uri = (String) value;
                    } else {
                        uri = null;
                    }
                    if (uri != null) {
                        trashedUriList.add(uri);
                    }
                }
                // The set gives constant-time lookups for each requested URI.
                HashSet stillTrashed = new HashSet<>(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(trashedUriList, 12)));
                CollectionsKt.toCollection(trashedUriList, stillTrashed);
                Iterable requestedUris = (Iterable) requested;
                ArrayList affected = new ArrayList<>();
                for (Object candidate : requestedUris) {
                    // Requested URIs still in the listing are left alone; requesting a and b while
                    // b is still trashed affects only a. Elements are cast to String, so any other
                    // type throws ClassCastException.
                    if (!stillTrashed.contains((String) candidate)) {
                        affected.add(candidate);
                    }
                }
                ConcurrentHashMap.KeySetView trashedUrisAgain = TrashedMediaScanner.trashedUris;
                Context cacheContext = activity.getApplicationContext();
                File thumbnailsDir = new File(cacheContext.getCacheDir(), "recently-deleted-thumbnails");
                File previewsDir = new File(cacheContext.getCacheDir(), "recently-deleted-previews");
                int size = affected.size();
                int index = 0;
                while (index < size) {
                    Object entry = affected.get(index);
                    index++;
                    String uri = (String) entry;
                    // Dropped from the shared set even if no cached files exist for it.
                    TrashedMediaScanner.trashedUris.remove(uri);
                    // Thumbnail names start with the URI's hashCode in hex plus "-"; a hash of 255
                    // gives "ff-" and -255 gives "-ff-".
                    String thumbnailPrefix = Integer.toString(uri.hashCode(), CharsKt.checkRadix(16))
                            .concat("-");
                    File[] thumbnails = thumbnailsDir.listFiles();
                    // listFiles returns null when the directory is missing or unreadable, and then
                    // nothing is deleted.
                    if (thumbnails != null) {
                        ArrayList matching = new ArrayList<>();
                        for (File file : thumbnails) {
                            String name = file.getName();
                            if (name.startsWith(thumbnailPrefix)) {
                                matching.add(file);
                            }
                        }
                        int matchCount = matching.size();
                        int position = 0;
                        while (position < matchCount) {
                            Object match = matching.get(position);
                            position++;
                            ((File) match).delete();
                        }
                    }
                    // Preview names use "." after the hex hash instead of "-", so 255 gives "ff.".
                    String previewPrefix = Integer.toString(uri.hashCode(), CharsKt.checkRadix(16))
                            .concat(".");
                    File[] previews = previewsDir.listFiles();
                    if (previews != null) {
                        ArrayList matching = new ArrayList<>();
                        for (File file : previews) {
                            String name = file.getName();
                            if (name.startsWith(previewPrefix)) {
                                matching.add(file);
                            }
                        }
                        int matchCount = matching.size();
                        int position = 0;
                        while (position < matchCount) {
                            Object match = matching.get(position);
                            position++;
                            ((File) match).delete();
                        }
                    }
                }
                // Indexing restarts only for mode "restore" with a non-empty affected list and
                // file access; any other mode or an empty result leaves indexing alone.
                if (Intrinsics.areEqual(mode, "restore") && !affected.isEmpty() && activity.hasFileAccess()) {
                    IndexingRuntime indexingRuntime = activity.indexingRuntime;
                    // indexingRuntime must be set by now. Otherwise Intrinsics.throwUninitializedPropertyAccessException is called and a
                    // NullPointerException is thrown.
                    if (indexingRuntime == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("indexingRuntime");
                        throw null;
                    }
                    indexingRuntime.startIndex();
                }
                // cancelled is always false here, and uris lists the affected URIs in request
                // order.
                Pair[] pairs = new Pair[3];
                Integer affectedCount = affected.size();
                pairs[0] = new Pair("affected", affectedCount);
                Boolean cancelled = Boolean.FALSE;
                pairs[1] = new Pair("cancelled", cancelled);
                pairs[2] = new Pair("uris", affected);
                return MapsKt.mapOf(pairs);
            }
        }
    }

    /**
     * Sets kind from the caller; mode and argument become the two engine arguments.
     */
    public TrashPurgeTask(LocalFileSearchEngine engine, String mode, String argument, int kind) {
        this.kind = kind;
        source = engine;
        this.mode = mode;
        uris = argument;
    }
}
