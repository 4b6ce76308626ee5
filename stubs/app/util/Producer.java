// Stand-in under the R8 name app.util.Producer: kotlin.jvm.functions.Function0, whose invoke R8 renamed produce.
package app.util;

import kotlin.jvm.functions.Function0;

public interface Producer<R> extends Function0<R> {
    R produce();

    @Override
    default R invoke() {
        return produce();
    }
}
