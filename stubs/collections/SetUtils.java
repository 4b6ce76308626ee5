// Stand-in under the R8 name collections.SetUtils: hands on to kotlin.collections.SetsKt.setOf.
package collections;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class SetUtils {
    private SetUtils() {
    }

    public static Set setOf(Object[] elements) {
        return SetsKt.setOf(elements);
    }
}
