// Stand-in under the R8 name c7.h_2: hands on to kotlin.sequences.FlatteningSequence (flatten / flatMap).
package c7;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.FlatteningSequence;
import kotlin.sequences.Sequence;

public final class h_2 implements k_2 {
    private final Sequence sequence;

    public h_2(Sequence source, Function1 transformer, Function1 iterator) {
        this.sequence = new FlatteningSequence(source, transformer, iterator);
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
