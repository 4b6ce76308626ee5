// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.dd: Guava's
// ImmutableCollection.Builder.expandedCapacity as shaded into ML Kit (not served).
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

public final class dd {
    private dd() {
    }

    public static int a(int oldCapacity, int minCapacity) {
        if (minCapacity < 0) {
            throw new IllegalArgumentException("cannot store more than Integer.MAX_VALUE elements");
        }
        int newCapacity = oldCapacity + (oldCapacity >> 1) + 1;
        if (newCapacity < minCapacity) {
            newCapacity = Integer.highestOneBit(minCapacity - 1) << 1;
        }
        return newCapacity < 0 ? Integer.MAX_VALUE : newCapacity;
    }
}
