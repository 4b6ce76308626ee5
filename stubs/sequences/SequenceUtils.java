// Stand-in under the R8 name sequences.SequenceUtils: hands on to kotlin.sequences.SequencesKt.
package sequences;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class SequenceUtils {
    private SequenceUtils() {
    }

    public static Sequence asSequence(Iterator iterator) {
        return SequencesKt.asSequence(iterator);
    }

    /**
     * mapNotNull under another name, built as the stdlib builds it: the mapped sequence filtered down to its non-null
     * values, which is a FilteringSequence.
     */
    public static FilterSequence filter(Sequence sequence, Function1 transform) {
        return new FilterSequence(SequencesKt.map(sequence, transform), false, IsNull.INSTANCE);
    }

    /** take under another name. */
    public static Sequence limit(Sequence sequence, int n) {
        return SequencesKt.take(sequence, n);
    }

    public static Sequence take(Sequence sequence, int n) {
        return SequencesKt.take(sequence, n);
    }

    /** asIterable under another name. */
    public static Iterable toIterable(Sequence sequence) {
        return SequencesKt.asIterable(sequence);
    }

    public static List toList(Sequence sequence) {
        return SequencesKt.toList(sequence);
    }

    /** The stdlib's filterNotNull predicate. */
    private static final class IsNull implements Function1 {
        static final IsNull INSTANCE = new IsNull();

        @Override
        public Object invoke(Object value) {
            return value == null;
        }
    }
}
