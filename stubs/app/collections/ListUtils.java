// Stand-in under the R8 name app.collections.ListUtils: hands on to kotlin.collections.CollectionsKt.collectionSizeOrDefault.
package app.collections;

import kotlin.collections.CollectionsKt;

public final class ListUtils {
    private ListUtils() {
    }

    public static int collectionSizeOrDefault(Iterable iterable, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(iterable, defaultSize);
    }
}
