// Stand-in under the R8 name sequences.IterableSequence: a kotlin Sequence over an Iterable (CollectionsKt.asSequence).
// R8 merged the small stdlib sequences into one class with a kind; kind 4, the Iterable's sequence, is the only
// one the code builds under this name.
package sequences;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;

public final class IterableSequence implements Sequence {
    private final Sequence sequence;

    public IterableSequence(Iterable source, int kind) {
        this.sequence = CollectionsKt.asSequence(source);
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
