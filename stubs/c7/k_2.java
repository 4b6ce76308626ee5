// Stand-in under the R8 name c7.k_2: kotlin.sequences.Sequence, the declared type of the c7 sequences.
package c7;

import kotlin.sequences.Sequence;

public interface k_2 extends Sequence {
}
