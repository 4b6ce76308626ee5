// Stand-in under the R8 name functions.Producer: kotlin.jvm.functions.Function0, whose invoke R8 renamed call in
// some classes and get in others; a class supplies one of the two.
package functions;

import kotlin.jvm.functions.Function0;

public interface Producer<R> extends Function0<R> {
    default R call() {
        return get();
    }

    default R get() {
        return call();
    }

    @Override
    default R invoke() {
        return call();
    }
}
