// Stand-in under the R8 name comparisons.OrderComparator: kotlin's reverse natural order
// (kotlin.comparisons.ComparisonsKt.reverseOrder()).
package comparisons;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class OrderComparator {
    public static final Comparator INSTANCE = ComparisonsKt.reverseOrder();

    private OrderComparator() {
    }
}
