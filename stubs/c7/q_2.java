// Stand-in under the R8 name c7.q_2: the stdlib function reference Iterable::iterator that flatMap hands to
// kotlin.sequences.FlatteningSequence (package-private in the jar as SequencesKt___SequencesKt$flatMap$1).
package c7;

import kotlin.jvm.functions.Function1;

public final class q_2 {
    public static final Function1 n = iterable -> ((Iterable) iterable).iterator();

    private q_2() {
    }
}
