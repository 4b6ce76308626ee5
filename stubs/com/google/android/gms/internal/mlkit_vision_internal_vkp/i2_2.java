// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.i2_2: R8's outlines of kotlin.ranges.RangesKt.coerceIn (with the constant bound R8 propagated) and until.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class i2_2 {
    private i2_2() {
    }

    /** coerceIn(value, 0.0, max). */
    public static double a(double value, double max) {
        return RangesKt.coerceIn(value, 0.0d, max);
    }

    /** coerceIn(value, min, 1.0f). */
    public static float b(float value, float min) {
        return RangesKt.coerceIn(value, min, 1.0f);
    }

    public static int c(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    /** until(from, to). */
    public static IntRange d(int from, int to) {
        return RangesKt.until(from, to);
    }
}
