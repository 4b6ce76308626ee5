// Stand-in under the R8 name checks.NullChecks: hands on to kotlin.jvm.internal.Intrinsics (areEqual,
// throwUninitializedPropertyAccessException).
// The other NullChecks names (app.lang, app.internal, app.checks, internal) are thin subclasses of this one.
package checks;

import kotlin.jvm.internal.Intrinsics;

public class NullChecks {
    protected NullChecks() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void throwUninitialized(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }
}
