// Stand-in under the R8 name y6.NullChecks: hands on to kotlin.jvm.internal.Intrinsics.areEqual.
package y6;

import kotlin.jvm.internal.Intrinsics;

public final class NullChecks {
    private NullChecks() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
