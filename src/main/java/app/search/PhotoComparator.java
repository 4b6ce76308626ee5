/*
 * Orders StoredPersonFace values in one of two ways, chosen by kind. Kind 0 ranks faces by their
 * FaceCluster score against the items list. Any other kind sorts with a ResultComparator and
 * breaks its ties by comparing each face's mean of its top values drawn from items.
 */
package app.search;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public final class PhotoComparator implements Comparator {

    public final int kind;
    public final Object owner;
    public final List items;

    /**
     * owner and items are cast per kind on every compare, so a mismatched pair throws
     * ClassCastException at the first comparison.
     */
    public PhotoComparator(Object owner, List items, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final int compare(Object object1, Object object2) {
        switch (kind) {
            case 0: {
                int i;
                StoredPersonFace remaining = (StoredPersonFace) object1;
                StoredPersonFace chosen = (StoredPersonFace) object2;
                // Ascending order: the face with the lower cluster score comes first.
                i = ComparisonsKt.compareValues(FaceCluster.scoreCluster((FaceCluster) owner, remaining, (ArrayList) items), FaceCluster.scoreCluster((FaceCluster) owner, chosen, (ArrayList) items));
                return i;
            }
            default: {
                Double fallback = -1.0;
                ResultComparator sortComparator = (ResultComparator) owner;
                int result = sortComparator.compare(object1, object2);
                // Only ties are refined. Each tie rescans items twice, so its cost grows with the
                // item count.
                if (result == 0) {
                    StoredPersonFace first = (StoredPersonFace) object1;
                    Iterable candidates = (Iterable) items;
                    Sequence firstSource = CollectionsKt.asSequence(candidates);
                    FilterPredicate firstFilter = new FilterPredicate(first, 0);
                    Sequence firstFiltered = SequencesKt.filter(firstSource, firstFilter);
                    FilterPredicate firstMapper = new FilterPredicate(first, 1);
                    Sequence firstMapped = SequencesKt.map(firstFiltered, firstMapper);
                    Comparator order = ComparisonsKt.reverseOrder();
                    // Keeps the four largest mapped values, which are sorted in reverse order
                    // before take.
                    List firstScores = SequencesKt.toList(SequencesKt.take(SequencesKt.sortedWith(firstMapped, order), 4));
                    if (((Collection) firstScores).isEmpty()) {
                        firstScores = null;
                    }
                    // A face with no matching items sorts as -1.0. Example: mapped values 0.9,
                    // 0.8, 0.7, 0.6 and 0.5 keep the first four and average 0.75, which beats a
                    // face with none, so compare returns a positive number.
                    Double firstAverage = firstScores != null ? Double.valueOf(CollectionsKt.averageOfFloat((Iterable) firstScores)) : fallback;
                    StoredPersonFace second = (StoredPersonFace) object2;
                    Sequence secondSource = CollectionsKt.asSequence(candidates);
                    FilterPredicate secondFilter = new FilterPredicate(second, 0);
                    Sequence secondFiltered = SequencesKt.filter(secondSource, secondFilter);
                    FilterPredicate secondMapper = new FilterPredicate(second, 1);
                    Sequence secondMapped = SequencesKt.map(secondFiltered, secondMapper);
                    List secondScores = SequencesKt.toList(SequencesKt.take(SequencesKt.sortedWith(secondMapped, order), 4));
                    if (((Collection) secondScores).isEmpty()) {
                        secondScores = null;
                    }
                    Double secondAverage = secondScores != null ? Double.valueOf(CollectionsKt.averageOfFloat((Iterable) secondScores)) : fallback;
                    // Equal averages still give 0.
                    result = ComparisonsKt.compareValues(firstAverage, secondAverage);
                }
                return result;
            }
        }
    }
}
