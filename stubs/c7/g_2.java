// Stand-in under the R8 name c7.g_2: hands on to kotlin.sequences.FilteringSequence (sendWhen true = filter,
// false = filterNot).
// sequences.FilterSequence and sequences.FilteredSequence are thin subclasses of it.
package c7;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.FilteringSequence;
import kotlin.sequences.Sequence;

public class g_2 implements Sequence {
    private final Sequence sequence;

    public g_2(Sequence source, boolean sendWhen, Function1 predicate) {
        this.sequence = new FilteringSequence(source, sendWhen, predicate);
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
