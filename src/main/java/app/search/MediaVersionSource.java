/*
 * Produces a string key for the current state of external storage, caches it for five seconds, and
 * can store it in preferences as the generation the index was built against. On API 30 and later
 * the key comes from the MediaStore external volume names; on older releases it comes from the
 * primary storage directory's listing through legacyGeneration. persistGeneration forces a fresh
 * computation and writes the key only when one was obtained.
 */
package app.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

import kotlin.Result;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class MediaVersionSource {
    public final Context context;
    public final SharedPreferences preferences;
    /**
     * Both fields are volatile, so a value written by one thread is visible to others; no lock
     * covers the check and the update, so concurrent callers may each compute.
     */
    public volatile long lastComputedAt;
    public volatile String cachedGeneration;

    public MediaVersionSource(Context context, SharedPreferences sharedPreferences) {
        this.context = context;
        this.preferences = sharedPreferences;
    }

    // Builds a generation key from the directory's path, entry count and newest modification time.
    public static String legacyGeneration(File file) {
        Object obj;
        try {
            // listFiles returns null when the path cannot be listed as a directory; that case and
            // any thrown error both fall back to an empty list, which gives a count of 0.
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                obj = ArraysKt.toList(listFiles);
            } else {
                obj = null;
            }
            if (obj == null) {
                obj = CollectionsKt.emptyList();
            }
        } catch (Throwable th) {
            obj = new Result.Failure(th);
        }
        List list = (List) (obj instanceof Result.Failure ? CollectionsKt.emptyList() : obj);
        Iterator it = list.iterator();
        Long latest = null;
        if (it.hasNext()) {
            latest = Long.valueOf(((File) it.next()).lastModified());
            while (it.hasNext()) {
                Long candidate = Long.valueOf(((File) it.next()).lastModified());
                if (latest.compareTo(candidate) < 0) {
                    latest = candidate;
                }
            }
        }
        // With no entries, the directory's own modification time is used. Example: path /sdcard
        // with 3 entries whose newest time is 5000 gives legacy:/sdcard:3:5000.
        long latestModified = file.lastModified();
        if (latest != null) {
            latestModified = latest.longValue();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("legacy:");
        builder.append(file.getPath());
        builder.append(":");
        builder.append(list.size());
        builder.append(":");
        builder.append(latestModified);
        return builder.toString();
    }

    public final String computeGeneration(boolean force) {
        Object generation;
        long currentTimeMillis = System.currentTimeMillis();
        // Within 5000 ms of the last computation, a non-forced call returns the cached key, which
        // is null if that computation failed. lastComputedAt starts at 0, so the first call
        // computes.
        if (!force && currentTimeMillis - this.lastComputedAt < 5000) {
            return this.cachedGeneration;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The primary volume goes in first, and the linked set drops it if MediaStore
                // lists it again, which keeps the order stable; each name is turned into text by
                // PreviewBuilder and the results are joined with "|".
                AbstractCollection volumeNames = SetsKt.linkedSetOf(new String[]{"external_primary"});
                volumeNames.addAll(MediaStore.getExternalVolumeNames(this.context));
                generation = CollectionsKt.joinToString(CollectionsKt.toList(volumeNames), "|", "", "", -1, "...", new PreviewBuilder(this, 6));
            } else {
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                externalStorageDirectory.getClass();
                generation = legacyGeneration(externalStorageDirectory);
            }
        } catch (Throwable th) {
            generation = new Result.Failure(th);
        }
        // Any failure becomes null, and that null is cached with its timestamp just like a
        // success.
        String result = (String) (generation instanceof Result.Failure ? null : generation);
        this.lastComputedAt = currentTimeMillis;
        this.cachedGeneration = result;
        return result;
    }

    public final void persistGeneration() {
        String generation = computeGeneration(true);
        if (generation != null) {
            // Storing the key also clears the scan_scope_dirty flag in the same edit; apply writes
            // asynchronously.
            this.preferences.edit().putString("indexed_storage_generation", generation).putBoolean("scan_scope_dirty", false).apply();
        }
    }
}
