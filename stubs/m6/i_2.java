// Stand-in under the R8 name m6.i_2: hands on to kotlin.collections.CollectionsKt (getIndices, listOf and the
// overflow throws).
package m6;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class i_2 {
    private i_2() {
    }

    public static a7.b_2 d(Collection items) {
        return new a7.b_2(CollectionsKt.getIndices(items));
    }

    public static List e(Object[] elements) {
        return CollectionsKt.listOf(elements);
    }

    public static void g() {
        CollectionsKt.throwCountOverflow();
    }

    public static void h() {
        CollectionsKt.throwIndexOverflow();
    }
}
