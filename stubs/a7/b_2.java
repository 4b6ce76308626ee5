// Stand-in under the R8 name a7.b_2: kotlin.ranges.IntRange as the result of m6.i_2.d (CollectionsKt.getIndices); it
// holds the real range and iterates it.
package a7;

import java.util.Iterator;

import kotlin.ranges.IntRange;

public final class b_2 implements Iterable {
    public final IntRange range;

    public b_2(IntRange range) {
        this.range = range;
    }

    @Override
    public Iterator iterator() {
        return range.iterator();
    }
}
