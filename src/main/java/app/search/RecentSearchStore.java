/*
 * Plays two roles depending on the constructor. Given a Context, it stores up to five recent
 * search strings in a private preferences file. Given an activity as storage, it acts as the
 * event-channel stream handler. Each method casts the single storage field to SharedPreferences or
 * MainActivity, so calling a method of the other role throws ClassCastException.
 */
package app.search;

import android.content.Context;
import android.content.SharedPreferences;

import io.flutter.plugin.common.EventChannel;

import io.quaveria.offlinefilesearch.IndexingRuntime;
import io.quaveria.offlinefilesearch.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class RecentSearchStore implements EventChannel.StreamHandler {
    public final Object storage;

    public RecentSearchStore(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("offline_file_search_recent_searches", Context.MODE_PRIVATE);
        this.storage = sharedPreferences;
    }

    public synchronized ArrayList loadRecentSearches() {
        // Reads the keys item_0 through item_4 and skips absent ones, so the result is compacted
        // and holds at most five entries.
        IntRange range = RangesKt.until(0, 5);
        ArrayList searches = new ArrayList();
        Iterator it = range.iterator();
        while (((IntProgressionIterator) it).hasNext()) {
            int index = ((IntProgressionIterator) it).nextInt();
            String string = ((SharedPreferences) this.storage).getString("item_" + index, null);
            if (string != null) {
                searches.add(string);
            }
        }
        return (ArrayList) CollectionsKt.toMutableList(searches);
    }

    @Override
    public void onCancel(Object arguments) {
        ((MainActivity) this.storage).eventSink = null;
        ((MainActivity) this.storage).lastSequence = -1L;
    }

    public void saveRecentSearches(ArrayList queries) {
        // Clears the whole file first, so entries beyond the new list disappear; only the first
        // five queries are written, starting at item_0.
        SharedPreferences.Editor editor = ((SharedPreferences) this.storage).edit().clear();
        int i = 0;
        for (Object obj : CollectionsKt.take(queries, 5)) {
            int nextIndex = i + 1;
            if (i < 0) {
                // Guards the index against int overflow; with at most five items it stays between
                // 0 and 4.
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            editor.putString("item_" + i, (String) obj);
            i = nextIndex;
        }
        editor.apply();
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink sink) {
        ((MainActivity) this.storage).eventSink = sink;
        ((MainActivity) this.storage).lastSequence = -1L;
        // A new listener immediately receives the current indexing status; indexingRuntime must be
        // initialized first, or this throws.
        IndexingRuntime indexingRuntime = ((MainActivity) this.storage).indexingRuntime;
        if (indexingRuntime != null) {
            ((MainActivity) this.storage).sendEvent(indexingRuntime.getStatus());
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("indexingRuntime");
            throw null;
        }
    }

    public RecentSearchStore(Object storage) {
        this.storage = storage;
    }
}
