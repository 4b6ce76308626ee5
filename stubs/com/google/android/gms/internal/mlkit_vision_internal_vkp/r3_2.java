// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.r3_2: R8's outline of Kotlin's Int.toString(16) (an inline function: Integer.toString with the checked radix).
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import kotlin.text.CharsKt;

public final class r3_2 {
    private r3_2() {
    }

    public static String a(int value) {
        return Integer.toString(value, CharsKt.checkRadix(16));
    }
}
