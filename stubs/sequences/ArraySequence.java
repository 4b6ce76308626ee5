// Stand-in under the R8 name sequences.ArraySequence: the same as c7.j_2, R8's merged stdlib sequence with a kind;
// kind 4, the Iterable's sequence (CollectionsKt.asSequence), is the only one the code builds under this name.
package sequences;

public final class ArraySequence extends c7.j_2 {
    public ArraySequence(Iterable source, int kind) {
        super(source, kind);
    }
}
