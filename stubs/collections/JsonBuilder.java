// Stand-in under the R8 name collections.JsonBuilder: hands on to kotlin.collections.MapsKt (maps built from kotlin.Pair).
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class JsonBuilder {
    private JsonBuilder() {
    }

    /** mapOf under another name. */
    public static Map build(Pair... pairs) {
        return MapsKt.mapOf(pairs);
    }

    public static LinkedHashMap linkedMapOf(Pair... pairs) {
        return MapsKt.linkedMapOf(pairs);
    }

    public static Map mapOf(Pair... pairs) {
        return MapsKt.mapOf(pairs);
    }
}
