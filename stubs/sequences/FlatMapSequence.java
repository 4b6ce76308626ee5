// Stand-in under the R8 name sequences.FlatMapSequence: hands on to kotlin.sequences.TransformingSequence (map).
package sequences;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class FlatMapSequence implements Sequence {
    private final Sequence sequence;

    public FlatMapSequence(Sequence source, Function1 transformer) {
        this.sequence = new kotlin.sequences.TransformingSequence(source, transformer);
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
