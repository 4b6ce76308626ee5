// Stand-in for a shaded ML Kit checked exception under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.lm
// (not served).
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

public final class lm extends Exception {
    public lm() {
    }
}
