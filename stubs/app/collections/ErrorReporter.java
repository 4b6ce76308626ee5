// Stand-in under the R8 name app.collections.ErrorReporter: hands on to kotlin.collections.CollectionsKt.getIndices.
package app.collections;

import java.util.Collection;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static IntRange indices(Collection collection) {
        return CollectionsKt.getIndices(collection);
    }
}
