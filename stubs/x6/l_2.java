// Stand-in under the R8 name x6.l_2: kotlin.jvm.functions.Function1, whose invoke R8 renamed a.
package x6;

import kotlin.jvm.functions.Function1;

public interface l_2 extends Function1 {
    Object a(Object p1);

    @Override
    default Object invoke(Object p1) {
        return a(p1);
    }
}
