package app.search;

import android.content.Context;

import io.quaveria.offlinefilesearch.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

/**
 * Kind 0 returns a people summary with groups, groupCount and photoCount. Any other kind returns a
 * single "photos" entry listing trashed media.
 */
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
                c7.j_2 groupSequence = new c7.j_2((Iterable) groups, 4);
                c7.o_2 filter = new c7.o_2(6);
                // photoCount is computed from the groups' contents, so it can differ from
                // groupCount.
                int photoCount = c7.m_2.e(c7.m_2.b(new c7.h_2(groupSequence, filter, c7.q_2.n), new c7.o_2(7))).size();
                Pair[] pairArr = {
                        new Pair("groups", groups),
                        new Pair("groupCount", groups.size()),
                        new Pair("photoCount", photoCount)
                };
                return m6.s_2.e(pairArr);
            }
            default: {
                int defaultFlags = MainActivity.DEFAULT_FLAGS;
                ConcurrentHashMap.KeySetView keys = TrashedMediaScanner.trashedUris;
                Context applicationContext = mainActivity.getApplicationContext();
                // Collections.singletonMap is immutable, so callers cannot add keys to this
                // result.
                Map summary = Collections.singletonMap("photos", TrashedMediaScanner.listTrashedMedia(applicationContext));
                return summary;
            }
        }
    }
}
