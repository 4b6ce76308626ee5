// Stand-in under the R8 name x6.p_2: kotlin.jvm.functions.Function2, whose invoke R8 renamed g.
package x6;

import kotlin.jvm.functions.Function2;

public interface p_2 extends Function2 {
    Object g(Object p1, Object p2);

    @Override
    default Object invoke(Object p1, Object p2) {
        return g(p1, p2);
    }
}
