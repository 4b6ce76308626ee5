// Stand-in under the R8 name app.collections.ErrorReporter: hands on to kotlin.collections.CollectionsKt.getIndices.
package app.collections;

import java.util.Collection;

import app.ranges.IntInterval;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    /** The collection's indices, as the IntInterval the caller declares. */
    public static IntInterval indices(Collection collection) {
        IntRange range = CollectionsKt.getIndices(collection);
        return new IntInterval(range.getFirst(), range.getLast(), range.getStep());
    }
}
