// Stand-in under the R8 name n6.f_2: kotlin.collections.builders.MapBuilder (MapsKt.createMapBuilder), which the code
// fills with put/putAll and kotlin.collections.MapsKt.build builds; puts and reads go to the real builder.
// n6.MapAccumulator is a thin subclass of it.
package n6;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.MapsKt;

public class f_2 extends AbstractMap {
    public final Map builder;

    public f_2(int capacity) {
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
