// Stand-in under the R8 name sequences.FilteredSequence: the same as c7.g_2, which hands on to
// kotlin.sequences.FilteringSequence (sendWhen true = filter, false = filterNot).
package sequences;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class FilteredSequence extends c7.g_2 {
    public FilteredSequence(Sequence source, boolean sendWhen, Function1 predicate) {
        super(source, sendWhen, predicate);
    }
}
