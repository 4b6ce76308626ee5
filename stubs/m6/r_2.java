// Stand-in under the R8 name m6.r_2: hands on to kotlin.collections.EmptySet.INSTANCE.
package m6;

import java.util.Set;

import kotlin.collections.EmptySet;

public final class r_2 {
    public static final Set g = EmptySet.INSTANCE;

    private r_2() {
    }
}
