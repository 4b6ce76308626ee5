// Stand-in under the R8 name c7.j_2: R8 merged stdlib's small Sequence classes into one class with a kind. Kind 2 is
// sequenceOf(element), 3 ArraysKt.asSequence (sequenceOf(*parts)), 4 CollectionsKt.asSequence(Iterable).
// sequences.IterableSequence and sequences.ArraySequence (built with kind 4) are thin subclasses of it.
package c7;

import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public class j_2 implements Sequence {
    private final Sequence sequence;

    public j_2(Object source, int kind) {
        switch (kind) {
            case 2:
                this.sequence = SequencesKt.sequenceOf(source);
                break;
            case 3:
                this.sequence = ArraysKt.asSequence((Object[]) source);
                break;
            default:
                this.sequence = CollectionsKt.asSequence((Iterable) source);
                break;
        }
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
