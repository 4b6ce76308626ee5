// Stand-in for a shaded ML Kit checked exception under the R8 name
// com.google.android.gms.internal.mlkit_vision_text_bundled_common.pc (not served).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class pc extends Exception {
    public pc(String message) {
        super(message);
    }
}
