// Stand-in under the R8 name sequences.TransformingSequence: the same as c7.u_2, which hands on to
// kotlin.sequences.TransformingSequence (map).
package sequences;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class TransformingSequence extends c7.u_2 {
    public TransformingSequence(Sequence source, Function1 transformer) {
        super(source, transformer);
    }
}
