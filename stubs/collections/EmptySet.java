// Stand-in under the R8 name collections.EmptySet: hands on to kotlin.collections.EmptySet.INSTANCE.
package collections;

public final class EmptySet {
    public static final kotlin.collections.EmptySet INSTANCE = kotlin.collections.EmptySet.INSTANCE;

    private EmptySet() {
    }
}
