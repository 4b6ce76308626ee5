// Stand-in under the R8 name sequences.FilteringIterator: the iterator of a filtered kotlin Sequence (the sequence's own iterator).
package sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class FilteringIterator implements Iterator {
    private final Iterator iterator;

    public FilteringIterator(Sequence sequence) {
        this.iterator = sequence.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object next() {
        return iterator.next();
    }
}
