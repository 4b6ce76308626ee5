// Stand-in under the R8 name c7.b_2: kotlin.sequences.DistinctIterator (package-private in the jar), the iterator of
// distinctBy(keySelector) over the given iterator; reached through kotlin.sequences.DistinctSequence. The same as
// c7.f_2 over that DistinctSequence.
package c7;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.DistinctSequence;
import kotlin.sequences.SequencesKt;

public final class b_2 extends f_2 {
    public b_2(Iterator source, Function1 keySelector) {
        super(new DistinctSequence(SequencesKt.asSequence(source), keySelector));
    }
}
