// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.Ranges: R8's outlines of kotlin.ranges.RangesKt.coerceIn, as i2_2.c and i2_2.a.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import kotlin.ranges.RangesKt;

public final class Ranges {
    private Ranges() {
    }

    /** coerceIn(value, 0.0, max). */
    public static double bound(double value, double max) {
        return RangesKt.coerceIn(value, 0.0d, max);
    }

    public static int clamp(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
