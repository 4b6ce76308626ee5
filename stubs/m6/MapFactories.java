// Stand-in under the R8 name m6.MapFactories: hands on to kotlin.collections.MapsKt.build, which makes the
// accumulator's map builder read-only.
package m6;

import kotlin.collections.MapsKt;
import n6.MapAccumulator;

public final class MapFactories {
    private MapFactories() {
    }

    public static MapAccumulator build(MapAccumulator accumulator) {
        MapsKt.build(accumulator.builder);
        return accumulator;
    }
}
