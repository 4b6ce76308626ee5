// Stand-in under the R8 name l6.j_2: hands on to kotlin.Unit.INSTANCE (the same object as l6.Unit.INSTANCE).
package l6;

public final class j_2 {
    public static final kotlin.Unit a = kotlin.Unit.INSTANCE;

    private j_2() {
    }
}
