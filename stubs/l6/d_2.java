// Stand-in under the R8 name l6.d_2: kotlin.Pair where it only travels between Java files (built into the arrays
// handed to the m6.s_2 map builders, and a key of the BPE merge-rank map). It holds the real kotlin.Pair, which gives
// equality, hash and text; m6.s_2 hands the real pairs on to kotlin.collections.MapsKt.
package l6;

import kotlin.Pair;

public final class d_2 {
    public final Pair pair;

    public d_2(Object first, Object second) {
        this.pair = new Pair(first, second);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof d_2 && pair.equals(((d_2) other).pair);
    }

    @Override
    public int hashCode() {
        return pair.hashCode();
    }

    @Override
    public String toString() {
        return pair.toString();
    }
}
