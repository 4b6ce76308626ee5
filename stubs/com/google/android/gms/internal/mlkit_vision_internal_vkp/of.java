// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.of: androidx.tracing's
// trace-section label truncation (R8 moved it here; androidx.tracing is not served): at most 127 characters.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

public final class of {
    private of() {
    }

    public static String b(String labelName) {
        return labelName.length() <= 127 ? labelName : labelName.substring(0, 127);
    }
}
