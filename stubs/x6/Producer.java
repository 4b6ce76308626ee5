// Stand-in under the R8 name x6.Producer: kotlin.jvm.functions.Function0, whose invoke R8 renamed load.
package x6;

import kotlin.jvm.functions.Function0;

public interface Producer extends Function0 {
    Object load();

    @Override
    default Object invoke() {
        return load();
    }
}
