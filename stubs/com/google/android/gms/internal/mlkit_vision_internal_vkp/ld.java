// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.ld: R8's outline of kotlin.comparisons.ComparisonsKt.compareValues (nulls first).
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import kotlin.comparisons.ComparisonsKt;

public final class ld {
    private ld() {
    }

    public static int a(Comparable a, Comparable b) {
        return ComparisonsKt.compareValues(a, b);
    }
}
