// Stand-in under the R8 name m6.v_2: hands on to kotlin.collections.SetsKt (linkedSetOf, setOf).
package m6;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.SetsKt;

public final class v_2 {
    private v_2() {
    }

    public static LinkedHashSet a(Object[] elements) {
        return SetsKt.linkedSetOf(elements);
    }

    public static Set c(Object element) {
        return SetsKt.setOf(element);
    }

    public static Set d(Object[] elements) {
        return SetsKt.setOf(elements);
    }
}
