// Stand-in under the R8 name collections.CollectionExtensions: hands on to kotlin.collections.CollectionsKt.addAll.
package collections;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

public final class CollectionExtensions {
    private CollectionExtensions() {
    }

    public static boolean addAll(Collection collection, Iterable elements) {
        return CollectionsKt.addAll(collection, elements);
    }
}
