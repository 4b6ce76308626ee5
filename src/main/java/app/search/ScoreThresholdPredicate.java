package app.search;

import java.util.Map;

import functions.Function;

public final class ScoreThresholdPredicate implements Function {
    public final float $threshold;

    public ScoreThresholdPredicate(float f) {
        this.$threshold = f;
    }

    @Override
    public final Object apply(Object obj) {
        Map.Entry it = (Map.Entry) obj;
        // Inclusive: a score equal to the threshold passes. NaN scores never pass.
        return Boolean.valueOf(((Number) it.getValue()).floatValue() >= this.$threshold);
    }
}
