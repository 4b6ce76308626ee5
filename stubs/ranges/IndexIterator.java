// Stand-in under the R8 name ranges.IndexIterator: the same IntProgressionIterator, whose hasNext field the code
// also reads as hasMore.
package ranges;

import kotlin.collections.IntIterator;

public final class IndexIterator extends IntProgressionIterator {
    public boolean hasMore;

    public IndexIterator(IntIterator iterator) {
        super(iterator);
        this.hasMore = hasNext;
    }

    @Override
    public int nextInt() {
        int value = super.nextInt();
        hasMore = hasNext;
        return value;
    }
}
