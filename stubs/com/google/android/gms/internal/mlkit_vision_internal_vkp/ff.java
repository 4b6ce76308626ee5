// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.ff: R8's outline of kotlin.io.CloseableKt.closeFinally.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class ff {
    private ff() {
    }

    public static void a(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
