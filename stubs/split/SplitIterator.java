// Stand-in under the R8 name split.SplitIterator: Guava's Splitter.SplittingIterator (Guava is not served to the
// app). The strategy (androidx.lifecycle.y_2, Splitter.Strategy) finds the pieces; the splitter is passed on to it.
package split;

import androidx.lifecycle.y_2;

import java.util.Iterator;

public final class SplitIterator implements Iterator<String> {
    private final Iterator<String> pieces;

    public SplitIterator(y_2 strategy, Object splitter, CharSequence toSplit) {
        this.pieces = strategy.iterator(splitter, toSplit);
    }

    @Override
    public boolean hasNext() {
        return pieces.hasNext();
    }

    @Override
    public String next() {
        return pieces.next();
    }
}
