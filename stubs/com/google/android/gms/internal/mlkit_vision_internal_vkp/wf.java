// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.wf: R8's outline of kotlin.math.MathKt.roundToInt.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import kotlin.math.MathKt;

public final class wf {
    private wf() {
    }

    public static int a(double value) {
        return MathKt.roundToInt(value);
    }
}
