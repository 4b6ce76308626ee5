// Stand-in under the R8 name collections.Sets: hands on to kotlin.collections.SetsKt.setOf.
package collections;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class Sets {
    private Sets() {
    }

    public static Set setOf(Object[] elements) {
        return SetsKt.setOf(elements);
    }
}
