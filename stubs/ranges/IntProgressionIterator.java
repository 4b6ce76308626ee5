// Stand-in under the R8 name ranges.IntProgressionIterator: kotlin's IntProgressionIterator, whose private
// hasNext field the code reads; it hands each step on to the real iterator of the progression.
package ranges;

import kotlin.collections.IntIterator;

public class IntProgressionIterator extends IntIterator {
    private final IntIterator iterator;
    public boolean hasNext;

    public IntProgressionIterator(IntIterator iterator) {
        this.iterator = iterator;
        this.hasNext = iterator.hasNext();
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public int nextInt() {
        int value = iterator.nextInt();
        hasNext = iterator.hasNext();
        return value;
    }
}
