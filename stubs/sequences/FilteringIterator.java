// Stand-in under the R8 name sequences.FilteringIterator: the same as c7.f_2, the iterator of a filtered kotlin
// Sequence (the sequence's own iterator).
package sequences;

import kotlin.sequences.Sequence;

public final class FilteringIterator extends c7.f_2 {
    public FilteringIterator(Sequence sequence) {
        super(sequence);
    }
}
