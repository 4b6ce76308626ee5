// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.j1_2: kotlin.NoWhenBranchMatchedException.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import kotlin.NoWhenBranchMatchedException;

public final class j1_2 extends NoWhenBranchMatchedException {
    public j1_2() {
    }
}
