// Stand-in under the R8 name m6.q_2: kotlin.collections.EmptyMap (package-private in the jar), reached through
// kotlin.collections.MapsKt.emptyMap.
package m6;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class q_2 {
    public static final Map g = MapsKt.emptyMap();

    private q_2() {
    }
}
