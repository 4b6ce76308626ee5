// Stand-in for a shaded ML Kit checked exception under the R8 name
// com.google.android.gms.internal.mlkit_vision_face_bundled.zzve (not served).
package com.google.android.gms.internal.mlkit_vision_face_bundled;

public final class zzve extends Exception {
    public zzve(String message) {
        super(message);
    }
}
