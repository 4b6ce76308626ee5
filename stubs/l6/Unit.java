// Stand-in under the R8 name l6.Unit: hands on to kotlin.Unit.INSTANCE.
package l6;

public final class Unit {
    public static final kotlin.Unit INSTANCE = kotlin.Unit.INSTANCE;

    private Unit() {
    }
}
