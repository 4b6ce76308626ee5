// Stand-in under the R8 name o6.a_2: kotlin.comparisons.ReverseOrderComparator (package-private in the jar), reached
// through kotlin.comparisons.ComparisonsKt.reverseOrder.
package o6;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class a_2 implements Comparator {
    public static final a_2 i = new a_2();

    private final Comparator order = ComparisonsKt.reverseOrder();

    private a_2() {
    }

    @Override
    public int compare(Object first, Object second) {
        return order.compare(first, second);
    }
}
