// Stand-in under the R8 name c7.f_2: the iterator of a kotlin.sequences.FilteringSequence (the sequence's own
// iterator()). sequences.FilteringIterator and sequences.SequenceIterator are thin subclasses of it.
package c7;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public class f_2 implements Iterator {
    private final Iterator iterator;

    public f_2(Sequence sequence) {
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
