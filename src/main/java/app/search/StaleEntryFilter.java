/*
 * Predicate over map entries holding PreviewShareGrant values. It returns true when the grant
 * expires at or before the threshold, so an expiry equal to the threshold counts as stale.
 */
package app.search;

import kotlin.jvm.functions.Function1;

import java.util.Map;

public final class StaleEntryFilter implements Function1 {
    public final long threshold;

    public StaleEntryFilter(long threshold) {
        this.threshold = threshold;
    }

    @Override
    public final Object invoke(Object arg) {
        Map.Entry entry = (Map.Entry)arg;
        return ((PreviewShareGrant)entry.getValue()).expiresAtEpochMs <= this.threshold;
    }
}
