// Stand-in for a shaded ML Kit checked exception under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.mm
// (not served).
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

public final class mm extends Exception {
    public mm(String message) {
        super(message);
    }
}
