// Stand-in under the R8 name sequences.WrappedSequence: R8 merged two stdlib sequences of a source and one value
// into one class with a kind: kind 0 = distinctBy(keySelector) (kotlin.sequences.DistinctSequence), kind 1 =
// sortedWith(comparator). It hands on to kotlin.sequences.SequencesKt.
package sequences;

import java.util.Comparator;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public class WrappedSequence implements Sequence {
    private final Sequence sequence;

    public WrappedSequence(Sequence source, Object value, int kind) {
        this.sequence = kind == 0 ? SequencesKt.distinctBy(source, (Function1) value)
                : SequencesKt.sortedWith(source, (Comparator) value);
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
