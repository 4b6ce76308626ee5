// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.hf: R8's outline of kotlin.io.TextStreamsKt.readText.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import java.io.Reader;

import kotlin.io.TextStreamsKt;

public final class hf {
    private hf() {
    }

    public static String a(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
