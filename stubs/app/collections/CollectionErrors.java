// Stand-in under the R8 name app.collections.CollectionErrors: hands on to kotlin.collections.CollectionsKt.throwCountOverflow.
package app.collections;

import kotlin.collections.CollectionsKt;

public final class CollectionErrors {
    private CollectionErrors() {
    }

    public static void throwCountOverflow() {
        CollectionsKt.throwCountOverflow();
    }
}
