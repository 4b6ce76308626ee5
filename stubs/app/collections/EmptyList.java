// Stand-in under the R8 name app.collections.EmptyList: hands on to kotlin.collections.EmptyList.INSTANCE.
package app.collections;

public final class EmptyList {
    public static final kotlin.collections.EmptyList INSTANCE = kotlin.collections.EmptyList.INSTANCE;

    private EmptyList() {
    }
}
