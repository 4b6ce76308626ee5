// Stand-in under the R8 name c7.c_2: R8 merged two stdlib sequences into one class with a kind. Kind 1 is
// SequencesKt.sortedWith(comparator), kind 0 kotlin.sequences.DistinctSequence (distinctBy(keySelector)).
package c7;

import java.util.Comparator;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.DistinctSequence;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class c_2 implements k_2 {
    private final Sequence sequence;

    public c_2(Sequence source, Object argument, int kind) {
        if (kind == 1) {
            this.sequence = SequencesKt.sortedWith(source, (Comparator) argument);
        } else {
            this.sequence = new DistinctSequence(source, (Function1) argument);
        }
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
