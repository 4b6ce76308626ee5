// Stand-in under the R8 name n6.MapAccumulator: the same as n6.f_2, kotlin.collections.builders.MapBuilder
// (MapsKt.createMapBuilder), which the code fills with put, builds with m6.MapFactories.build and then reads.
package n6;

public final class MapAccumulator extends f_2 {
    public MapAccumulator(int capacity) {
        super(capacity);
    }
}
