// Stand-in under the R8 name sequences.FilteredSequence: hands on to kotlin.sequences.FilteringSequence
// (sendWhen true = filter, false = filterNot).
package sequences;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.FilteringSequence;
import kotlin.sequences.Sequence;

public final class FilteredSequence implements Sequence {
    private final Sequence sequence;

    public FilteredSequence(Sequence source, boolean sendWhen, Function1 predicate) {
        this.sequence = new FilteringSequence(source, sendWhen, predicate);
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
