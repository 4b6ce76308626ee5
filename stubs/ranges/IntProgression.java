// Stand-in under the R8 name ranges.IntProgression: kotlin.ranges.IntProgression, iterated through the iterator
// names the code casts to.
package ranges;

import kotlin.collections.IntIterator;

public class IntProgression extends kotlin.ranges.IntProgression {
    public IntProgression(int first, int last, int step) {
        super(first, last, step);
    }

    @Override
    public IntIterator iterator() {
        return new IndexIterator(super.iterator());
    }
}
