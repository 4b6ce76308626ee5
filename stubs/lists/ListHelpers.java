// Stand-in under the R8 name lists.ListHelpers: kotlin's toMutableList of a collection (a new ArrayList of it).
package lists;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.collections.CollectionsKt;

public final class ListHelpers {
    private ListHelpers() {
    }

    public static ArrayList toArrayList(Collection collection) {
        return (ArrayList) CollectionsKt.toMutableList(collection);
    }
}
