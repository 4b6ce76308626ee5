/*
 * Keeps map entries whose numeric value is at least $threshold: with 0.5, values 0.5 and 0.7 pass
 * and 0.49 fails.
 */
package app.search;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class ScoreThresholdPredicate implements Function1 {
    public final float $threshold;

    public ScoreThresholdPredicate(float f) {
        this.$threshold = f;
    }

    @Override
    public final Object invoke(Object obj) {
        Map.Entry it = (Map.Entry) obj;
        return Boolean.valueOf(((Number) it.getValue()).floatValue() >= this.$threshold);
    }
}
