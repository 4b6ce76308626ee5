// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.o2_2: Guava's Preconditions as
// shaded into ML Kit (not served). f = checkArgument with a message.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

public final class o2_2 {
    private o2_2() {
    }

    public static void f(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}
