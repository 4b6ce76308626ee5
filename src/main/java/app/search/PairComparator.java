/*
 * A stateless comparator over Pair second elements.
 */
package app.search;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

/**
 * Orders kotlin.Pair values by their second element; ResultComparator's default kind breaks ties
 * on the first element.
 */
public final class PairComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        // compareValues orders null before any non-null value; non-null second elements that are
        // not mutually Comparable throw ClassCastException.
        return ComparisonsKt.compareValues((Comparable) ((Pair) left).getSecond(), (Comparable) ((Pair) right).getSecond());
    }
}
