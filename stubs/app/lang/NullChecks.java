// Stand-in under the R8 name app.lang.NullChecks: hands on to kotlin.jvm.internal.Intrinsics (areEqual,
// throwUninitializedPropertyAccessException).
package app.lang;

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
