// Stand-in under the R8 name collections.EmptyList: hands on to kotlin.collections.EmptyList.INSTANCE (read as INSTANCE and as EMPTY).
package collections;

public final class EmptyList {
    public static final kotlin.collections.EmptyList INSTANCE = kotlin.collections.EmptyList.INSTANCE;
    public static final kotlin.collections.EmptyList EMPTY = kotlin.collections.EmptyList.INSTANCE;

    private EmptyList() {
    }
}
