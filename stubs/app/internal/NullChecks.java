// Stand-in under the R8 name app.internal.NullChecks: the same as checks.NullChecks, with throwUninitialized
// under the name throwUninitializedProperty.
package app.internal;

public final class NullChecks extends checks.NullChecks {
    private NullChecks() {
    }

    public static void throwUninitializedProperty(String propertyName) {
        throwUninitialized(propertyName);
    }
}
