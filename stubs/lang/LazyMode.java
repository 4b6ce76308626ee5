// Stand-in under the R8 name lang.LazyMode: the values of kotlin.LazyThreadSafetyMode.
package lang;

import kotlin.LazyThreadSafetyMode;

public final class LazyMode {
    public static final LazyThreadSafetyMode SYNCHRONIZED = LazyThreadSafetyMode.SYNCHRONIZED;

    private LazyMode() {
    }
}
