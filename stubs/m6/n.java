// Stand-in under the R8 name m6.n: hands on to kotlin.collections.CollectionsKt.addAll.
package m6;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

public final class n {
    private n() {
    }

    public static boolean k(Collection destination, Iterable elements) {
        return CollectionsKt.addAll(destination, elements);
    }
}
