// Stand-in under the R8 name c7.i_2: the iterator of Regex.findAll's sequence (the sequence's own iterator()).
package c7;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class i_2 implements Iterator {
    private final Iterator iterator;

    public i_2(Sequence sequence) {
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
