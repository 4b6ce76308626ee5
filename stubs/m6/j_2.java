// Stand-in under the R8 name m6.j_2: hands on to kotlin.collections.CollectionsKt.collectionSizeOrDefault.
package m6;

import kotlin.collections.CollectionsKt;

public final class j_2 {
    private j_2() {
    }

    public static int i(Iterable items, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(items, defaultSize);
    }
}
