// Stand-in under the R8 name app.ranges.IntIntervalIterator: kotlin's IntProgressionIterator with its hasNext
// field readable (see ranges.IntProgressionIterator).
package app.ranges;

import kotlin.collections.IntIterator;

public final class IntIntervalIterator extends ranges.IntProgressionIterator {
    public IntIntervalIterator(IntIterator iterator) {
        super(iterator);
    }
}
