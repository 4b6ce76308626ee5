// Stand-in under the R8 name app.functions.Producer: kotlin.jvm.functions.Function0, whose invoke R8 renamed call.
package app.functions;

import kotlin.jvm.functions.Function0;

public interface Producer<R> extends Function0<R> {
    R call();

    @Override
    default R invoke() {
        return call();
    }
}
