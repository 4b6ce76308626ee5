// Stand-in under the R8 name y6.h_2: hands on to kotlin.jvm.internal.Intrinsics (areEqual,
// throwUninitializedPropertyAccessException).
package y6;

import kotlin.jvm.internal.Intrinsics;

public final class h_2 {
    private h_2() {
    }

    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void c(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
