// Stand-in under the R8 name arrays.ArrayUtils: hands on to kotlin.collections.ArraysKt.toList.
package arrays;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static List toList(Object[] elements) {
        return ArraysKt.toList(elements);
    }
}
