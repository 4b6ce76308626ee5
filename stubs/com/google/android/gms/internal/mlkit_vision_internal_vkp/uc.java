// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.uc: R8's outline of kotlin.LazyKt.lazy(mode, initializer).
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;

public final class uc {
    private uc() {
    }

    public static Lazy a(LazyThreadSafetyMode mode, Function0 initializer) {
        return LazyKt.lazy(mode, initializer);
    }
}
