// Stand-in under the R8 name ranges.IndexRange: kotlin.ranges.IntRange (step 1), iterated through the iterator
// names the code casts to.
package ranges;

public final class IndexRange extends IntProgression {
    public IndexRange(int first, int last) {
        super(first, last, 1);
    }
}
