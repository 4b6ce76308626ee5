/*
 * Builds a summary map for MainActivity. Kind 0 describes the people groups from the search engine
 * snapshot, and any other kind lists trashed media.
 */
package app.search;

import android.content.Context;

import io.quaveria.offlinefilesearch.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class MediaSummaryProvider implements Function0 {

    public final int kind;
    public final MainActivity activity;

    public MediaSummaryProvider(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0: {
                int defaultFlags = MainActivity.DEFAULT_FLAGS;
                List<Map<String, Object>> groups = mainActivity.getSearchEngine().peopleGroupsSnapshot();
                Sequence groupSequence = CollectionsKt.asSequence((Iterable) groups);
                ValueSelector filter = new ValueSelector(6);
                // Values gathered from all groups pass through a set before counting, so a value
                // that appears in several groups counts once, and mapNotNull drops nulls. Example:
                // groups yielding a, b and b, c give photoCount 3.
                int photoCount = SequencesKt.toSet(SequencesKt.mapNotNull(SequencesKt.flatMapIterable(groupSequence, filter), new ValueSelector(7))).size();
                Pair[] pairArr = {
                        new Pair("groups", groups),
                        new Pair("groupCount", groups.size()),
                        new Pair("photoCount", photoCount)
                };
                // mapOf with these pairs keeps the insertion order groups, groupCount, photoCount.
                return MapsKt.mapOf(pairArr);
            }
            default: {
                int defaultFlags = MainActivity.DEFAULT_FLAGS;
                ConcurrentHashMap.KeySetView keys = TrashedMediaScanner.trashedUris;
                Context applicationContext = mainActivity.getApplicationContext();
                // Uses the application context rather than the activity, and wraps the list in an
                // immutable single-entry map under the key "photos".
                Map summary = Collections.singletonMap("photos", TrashedMediaScanner.listTrashedMedia(applicationContext));
                return summary;
            }
        }
    }
}
