// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.qb: Guava's DoubleUtils as
// shaded into ML Kit (not served). a = getSignificand, b = isFinite.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

public final class qb {
    private qb() {
    }

    public static long a(double d) {
        o2_2.f(b(d), "not a normal value");
        long bits = Double.doubleToRawLongBits(d) & 0x000FFFFFFFFFFFFFL;
        return Math.getExponent(d) == Double.MIN_EXPONENT - 1 ? bits << 1 : bits | 0x0010000000000000L;
    }

    public static boolean b(double d) {
        return Double.isFinite(d);
    }
}
