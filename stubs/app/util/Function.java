// Stand-in under the R8 name app.util.Function: kotlin.jvm.functions.Function1, whose invoke R8 renamed apply.
package app.util;

import kotlin.jvm.functions.Function1;

public interface Function<P1, R> extends Function1<P1, R> {
    R apply(P1 p1);

    @Override
    default R invoke(P1 p1) {
        return apply(p1);
    }
}
