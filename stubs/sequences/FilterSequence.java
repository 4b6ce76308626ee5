// Stand-in under the R8 name sequences.FilterSequence: the same as c7.g_2, which hands on to
// kotlin.sequences.FilteringSequence (sendWhen true = filter, false = filterNot).
package sequences;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class FilterSequence extends c7.g_2 {
    public FilterSequence(Sequence source, boolean sendWhen, Function1 predicate) {
        super(source, sendWhen, predicate);
    }
}
