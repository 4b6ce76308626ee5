// Stand-in under the R8 name m6.s_2: hands on to kotlin.collections.MapsKt. Maps are built from kotlin.Pair.
package m6;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class s_2 {
    private s_2() {
    }

    /** build (the end of buildMap). */
    public static Map a(n6.f_2 builder) {
        return MapsKt.build(builder.builder);
    }

    /** getValue. */
    public static Object b(Map map, Object key) {
        return MapsKt.getValue(map, key);
    }

    /** mutableMapOf. */
    public static LinkedHashMap c(Pair[] pairs) {
        return MapsKt.linkedMapOf(pairs);
    }

    /** mapCapacity. */
    public static int d(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    /** mapOf. */
    public static Map e(Pair[] pairs) {
        return MapsKt.mapOf(pairs);
    }
}
