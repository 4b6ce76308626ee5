/*
 * Forwards every compare call unchanged to the wrapped comparator, so sorting with it orders
 * exactly as that comparator does. kind is stored, but compare never reads it.
 */
package app.search;

import java.util.Comparator;

/**
 * The comparator QueryParser sorts its alias rules with: it hands every comparison on to the
 * wrapped comparator (longer alias first). kind is the R8 selector of the merged lambda class.
 */
public final class DelegatingFunction implements Comparator {
    public final Comparator comparator;
    public final int kind;

    public DelegatingFunction(Comparator comparator, int kind) {
        this.comparator = comparator;
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        return this.comparator.compare(a, b);
    }
}
