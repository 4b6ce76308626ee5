// Stand-in under the R8 name collections.CollectionUtils2: hands on to kotlin.collections.SetsKt.
package collections;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.SetsKt;

public final class CollectionUtils2 {
    private CollectionUtils2() {
    }

    /** mutableSetOf; the set it builds is a LinkedHashSet (linkedSetOf), as the caller needs. */
    public static LinkedHashSet mutableSetOf(Object[] elements) {
        return SetsKt.linkedSetOf(elements);
    }

    public static Set setOf(Object[] elements) {
        return SetsKt.setOf(elements);
    }

    public static Set setOf(Object element) {
        return SetsKt.setOf(element);
    }
}
