// Stand-in under the R8 name m6.g_2: hands on to kotlin.collections.ArraysKt.toList.
package m6;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class g_2 {
    private g_2() {
    }

    public static List f(Object[] array) {
        return ArraysKt.toList(array);
    }
}
