// Stand-in under the R8 name checks.NullChecks: hands on to kotlin.jvm.internal.Intrinsics (areEqual,
// throwUninitializedPropertyAccessException).
package checks;

import kotlin.jvm.internal.Intrinsics;

public final class NullChecks {
    private NullChecks() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void throwUninitialized(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
