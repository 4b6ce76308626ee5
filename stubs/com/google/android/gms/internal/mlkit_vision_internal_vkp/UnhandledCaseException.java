// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.UnhandledCaseException: kotlin.NoWhenBranchMatchedException.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import kotlin.NoWhenBranchMatchedException;

public final class UnhandledCaseException extends NoWhenBranchMatchedException {
    public UnhandledCaseException() {
    }
}
