// Stand-in under the R8 name app.internal.NullChecks: hands on to kotlin.jvm.internal.Intrinsics (areEqual,
// throwUninitializedPropertyAccessException).
package app.internal;

import kotlin.jvm.internal.Intrinsics;

public final class NullChecks {
    private NullChecks() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void throwUninitializedProperty(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
