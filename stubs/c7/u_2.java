// Stand-in under the R8 name c7.u_2: hands on to kotlin.sequences.TransformingSequence (map).
// sequences.TransformingSequence and sequences.FlatMapSequence are thin subclasses of it.
package c7;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.TransformingSequence;

public class u_2 implements Sequence {
    private final Sequence sequence;

    public u_2(Sequence source, Function1 transformer) {
        this.sequence = new TransformingSequence(source, transformer);
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
