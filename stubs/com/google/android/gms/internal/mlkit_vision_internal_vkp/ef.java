// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.ef: R8's outline of kotlin.io.ByteStreamsKt.copyTo (default buffer size).
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

public final class ef {
    private ef() {
    }

    public static long a(InputStream in, OutputStream out) {
        return ByteStreamsKt.copyTo(in, out, 8192);
    }
}
