// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.i2_2: R8's outline of
// kotlin.ranges.RangesKt.until.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import ranges.IndexRange;

public final class i2_2 {
    private i2_2() {
    }

    /** until(from, to), as the IndexRange the callers declare. */
    public static IndexRange d(int from, int to) {
        IntRange range = RangesKt.until(from, to);
        return new IndexRange(range.getFirst(), range.getLast());
    }
}
