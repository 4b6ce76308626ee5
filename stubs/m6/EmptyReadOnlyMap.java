// Stand-in under the R8 name m6.EmptyReadOnlyMap: kotlin.collections.EmptyMap (package-private in the jar), reached
// through kotlin.collections.MapsKt.emptyMap.
package m6;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class EmptyReadOnlyMap {
    public static final Map INSTANCE = MapsKt.emptyMap();

    private EmptyReadOnlyMap() {
    }
}
