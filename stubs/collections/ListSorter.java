// Stand-in under the R8 name collections.ListSorter: hands on to kotlin.collections.CollectionsKt.sortWith (the call passes the comparator first).
package collections;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListSorter {
    private ListSorter() {
    }

    public static void sort(Comparator comparator, List list) {
        CollectionsKt.sortWith(list, comparator);
    }
}
