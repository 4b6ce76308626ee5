// Stand-in under the R8 name app.ranges.IntInterval: kotlin.ranges.IntProgression, iterated through the
// IntIntervalIterator the code casts to.
package app.ranges;

import kotlin.collections.IntIterator;

public final class IntInterval extends kotlin.ranges.IntProgression {
    public IntInterval(int first, int last, int step) {
        super(first, last, step);
    }

    @Override
    public IntIterator iterator() {
        return new IntIntervalIterator(super.iterator());
    }
}
