// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.p3_2: R8's outline of kotlin.text.CharsKt.isWhitespace.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import kotlin.text.CharsKt;

public final class p3_2 {
    private p3_2() {
    }

    public static boolean c(Character c) {
        return CharsKt.isWhitespace(c.charValue());
    }
}
