// Stand-in under the R8 name x6.Function: kotlin.jvm.functions.Function1 (the same interface as x6.l_2, through which
// StateStore calls its listeners), whose invoke R8 renamed apply here.
package x6;

public interface Function extends l_2 {
    Object apply(Object p1);

    @Override
    default Object a(Object p1) {
        return apply(p1);
    }
}
