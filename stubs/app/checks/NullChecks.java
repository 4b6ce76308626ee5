// Stand-in under the R8 name app.checks.NullChecks: hands on to kotlin.jvm.internal.Intrinsics.areEqual.
package app.checks;

import kotlin.jvm.internal.Intrinsics;

public final class NullChecks {
    private NullChecks() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
