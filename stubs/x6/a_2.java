// Stand-in under the R8 name x6.a_2: kotlin.jvm.functions.Function0, whose invoke R8 renamed b.
package x6;

import kotlin.jvm.functions.Function0;

public interface a_2 extends Function0 {
    Object b();

    @Override
    default Object invoke() {
        return b();
    }
}
