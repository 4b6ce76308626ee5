/*
 * Finds trashed images across MediaStore volumes and keeps their content URI strings in a shared
 * static set. listTrashedMedia turns each trashed row into a map of uri, name, size, width,
 * height, mimeType, modifiedAt and expiresAt, and refreshes the set. filterTrashed runs that
 * listing first, then filters a caller's collection against the refreshed set. Below Android 11
 * (R) both methods return an empty list.
 */
package app.search;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import kotlin.io.CloseableKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.CollectionsKt;
import references.FunctionReference;
import sequences.FilterPredicate;
import kotlin.text.Regex;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public abstract class TrashedMediaScanner {
    /**
     * Matches a ".trashed-", digits and "-" prefix at the start of a display name, so
     * ".trashed-12345-cat.jpg" yields "cat.jpg".
     */
    public static final Regex trashedNamePattern = new Regex("^\\.trashed-\\d+-");
    /**
     * Concurrent set shared by all callers. Each listing adds the URIs it finds and then keeps
     * only those, so entries from earlier scans that are no longer found drop out.
     */
    public static final ConcurrentHashMap.KeySetView<String, Boolean> trashedUris = ConcurrentHashMap.newKeySet();

    public static List listTrashedMedia(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return CollectionsKt.emptyList();
        }
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList list = new ArrayList();
        HashSet set = new HashSet();
        // The LinkedHashSet queries "external_primary" first and drops the duplicate if
        // getExternalVolumeNames also returns it, so no volume is read twice.
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        linkedHashSet.add("external_primary");
        linkedHashSet.addAll(MediaStore.getExternalVolumeNames(context));
        Iterator it = linkedHashSet.iterator();
        while (it.hasNext()) {
            Uri contentUri = MediaStore.Images.Media.getContentUri((String) it.next());
            try {
                Bundle bundle = new Bundle();
                // Query arguments go in a Bundle; whatever rows the match-trashed setting returns,
                // the is_trashed check below decides which are kept.
                bundle.putInt("android:query-arg-match-trashed", 3);
                Cursor cursor = contentResolver.query(contentUri, new String[]{"_id", "_display_name", "_size", "width", "height", "mime_type", "date_modified", "date_expires", "is_trashed"}, bundle, null);
                if (cursor == null) {
                    continue;
                }
                try {
                    // A missing column throws IllegalArgumentException, which the outer catch
                    // turns into skipping this volume.
                    int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_id");
                    int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("_display_name");
                    int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("_size");
                    int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("width");
                    int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("height");
                    int columnIndexOrThrow6 = cursor.getColumnIndexOrThrow("mime_type");
                    int columnIndexOrThrow7 = cursor.getColumnIndexOrThrow("date_modified");
                    int columnIndexOrThrow8 = cursor.getColumnIndexOrThrow("date_expires");
                    int columnIndexOrThrow9 = cursor.getColumnIndexOrThrow("is_trashed");
                    while (cursor.moveToNext()) {
                        if (cursor.getInt(columnIndexOrThrow9) != 1) {
                            continue;
                        }
                        Uri uriWithAppendedId = ContentUris.withAppendedId(contentUri, cursor.getLong(columnIndexOrThrow));
                        String strUri = uriWithAppendedId.toString();
                        // The local set drops a URI already seen in this call, so each trashed
                        // item appears once in the result.
                        if (!set.add(strUri)) {
                            continue;
                        }
                        // Added to the shared set during the scan, before the retain step at the
                        // end.
                        trashedUris.add(strUri);
                        Pair uriPair = new Pair("uri", strUri);
                        String displayName = cursor.getString(columnIndexOrThrow2);
                        // Null display names and mime types become "", so neither the regex nor
                        // the map receives null.
                        if (displayName == null) {
                            displayName = "";
                        }
                        Regex regex = trashedNamePattern;
                        // The pattern is anchored, so only a leading prefix is removed; names
                        // without it pass through unchanged.
                        String name = regex.toPattern().matcher(displayName).replaceFirst("");
                        Pair namePair = new Pair("name", name);
                        Pair sizePair = new Pair("size", Long.valueOf(cursor.getLong(columnIndexOrThrow3)));
                        Pair widthPair = new Pair("width", Integer.valueOf(cursor.getInt(columnIndexOrThrow4)));
                        Pair heightPair = new Pair("height", Integer.valueOf(cursor.getInt(columnIndexOrThrow5)));
                        String mimeType = cursor.getString(columnIndexOrThrow6);
                        if (mimeType == null) {
                            mimeType = "";
                        }
                        Pair mimeTypePair = new Pair("mimeType", mimeType);
                        Pair modifiedAtPair = new Pair("modifiedAt", Long.valueOf(cursor.getLong(columnIndexOrThrow7)));
                        list.add(MapsKt.mapOf(uriPair, namePair, sizePair, widthPair, heightPair, mimeTypePair, modifiedAtPair, new Pair("expiresAt", Long.valueOf(cursor.getLong(columnIndexOrThrow8)))));
                    }
                } catch (Throwable e) {
                    CloseableKt.closeFinally(cursor, e);
                    throw e;
                }
                // Reached only when iteration did not throw. On failure the cursor goes to closeFinally
                // and the error propagates.
                cursor.close();
            } catch (IllegalArgumentException | SecurityException unused) {
            }
        }
        // Sorted in place only after every volume is read, using a comparator built from
        // search.Mapper(5).
        CollectionsKt.sortWith(list, new ResultComparator(new search.Mapper(5), 0));
        // Drops URIs this scan did not find, so the set then matches this call's results unless
        // another call runs at the same time.
        trashedUris.retainAll(set);
        return list;
    }

    public static List<Uri> filterTrashed(Context context, Collection collection) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return CollectionsKt.emptyList();
        }
        // Called only to refresh trashedUris; its returned list is ignored.
        listTrashedMedia(context);
        // Lazy pipeline: it removes duplicates by the FilterPredicate(1) key and keeps elements
        // that trashedUris contains, so only elements equal to a stored URI string pass. It then
        // maps them through FilterPredicate(8), dropping nulls.
        Sequence filtered = SequencesKt.mapNotNull(SequencesKt.filter(SequencesKt.distinctBy(CollectionsKt.asSequence((Iterable) collection), new FilterPredicate(1)), new FunctionReference(1, Objects.requireNonNull(trashedUris), ConcurrentHashMap.KeySetView.class, "contains", "contains(Ljava/lang/Object;)Z", 0, 0, 6)), new FilterPredicate(8));
        // After the FilterPredicate(9) filter, take stops the lazy chain at 2000 results, so later
        // elements are never processed.
        return SequencesKt.toList(SequencesKt.take(SequencesKt.filter(filtered, new FilterPredicate(9)), 2000));
    }
}
