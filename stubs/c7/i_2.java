// Stand-in under the R8 name c7.i_2: the same as c7.f_2, the iterator of Regex.findAll's sequence (the sequence's own
// iterator()).
package c7;

import kotlin.sequences.Sequence;

public final class i_2 extends f_2 {
    public i_2(Sequence sequence) {
        super(sequence);
    }
}
