// Stand-in under the R8 name n6.MapAccumulator: kotlin.collections.builders.MapBuilder (MapsKt.createMapBuilder),
// which the code fills with put, builds with m6.MapFactories.build and then reads; all go to the real builder.
package n6;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.MapsKt;

public final class MapAccumulator extends AbstractMap {
    public final Map builder;

    public MapAccumulator(int capacity) {
        this.builder = MapsKt.createMapBuilder(capacity);
    }

    @Override
    public Object put(Object key, Object value) {
        return builder.put(key, value);
    }

    @Override
    public Set entrySet() {
        return builder.entrySet();
    }
}
