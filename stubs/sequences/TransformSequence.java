// Stand-in under the R8 name sequences.TransformSequence: the same merged class as sequences.WrappedSequence
// (kind 0 = distinctBy, kind 1 = sortedWith).
package sequences;

import kotlin.sequences.Sequence;

public final class TransformSequence extends WrappedSequence {
    public TransformSequence(Sequence source, Object value, int kind) {
        super(source, value, kind);
    }
}
