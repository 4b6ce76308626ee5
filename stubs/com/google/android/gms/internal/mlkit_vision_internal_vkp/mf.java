// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.mf: R8's outline of kotlin.jdk7.AutoCloseableKt.closeFinally.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import kotlin.jdk7.AutoCloseableKt;

public final class mf {
    private mf() {
    }

    public static void a(AutoCloseable closeable, Throwable cause) {
        AutoCloseableKt.closeFinally(closeable, cause);
    }
}
