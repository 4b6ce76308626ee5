// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.tb: Guava's
// MathPreconditions.checkRoundingUnnecessary as shaded into ML Kit (not served).
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

public final class tb {
    private tb() {
    }

    public static void b(boolean condition) {
        if (!condition) {
            throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
        }
    }
}
