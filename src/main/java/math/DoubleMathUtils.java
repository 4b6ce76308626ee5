/*
 * Static helpers that inspect doubles. isPowerOfTwo and ceilingLog2 work from the exponent and
 * from the long returned by qb.a, and ceilingLog2 calls isPowerOfTwo to decide whether to round
 * up. Subnormal inputs are handled by rescaling and recursing.
 */
package math;

import com.google.android.gms.internal.mlkit_vision_internal_vkp.o2_2;
import com.google.android.gms.internal.mlkit_vision_internal_vkp.qb;
import com.google.android.gms.internal.mlkit_vision_internal_vkp.tb;

import java.math.RoundingMode;

public abstract class DoubleMathUtils {
    public static final int ZERO;
    static {
        ZERO = 0;
        Math.log(2.0);
    }

    public static boolean isMathematicalInteger(double value) {
        // True for zero, or when 52 minus the trailing zero count of qb.a(value) does not exceed
        // the exponent, so that no set bit falls below the binary point.
        return qb.b(value) && (value == 0.0 || 52 - Long.numberOfTrailingZeros(qb.a(value)) <= Math.getExponent(value));
    }

    public static boolean isPowerOfTwo(double value) {
        if (value > 0.0 && qb.b(value)) {
            long bits = qb.a(value);
            // Clearing the lowest set bit leaves zero only when bits has at most one bit set.
            if ((bits & bits - 1L) == 0L) {
                return true;
            }
        }
        return false;
    }

    public static int ceilingLog2(double x) {
        // The mode is fixed to CEILING, so only that case runs: x = 5 has exponent 2 and is not a
        // power of two, giving 3, while x = 8 has exponent 3 and gives 3.
        RoundingMode mode = RoundingMode.CEILING;
        boolean increment = false;
        o2_2.f(x > 0.0 && qb.b(x), "x must be positive and finite");
        int exponent = Math.getExponent(x);
        // Math.getExponent reports -1023 for subnormals, so only normal values take this path.
        if (Math.getExponent(x) >= -1022) {
            switch (mode) {
                case UNNECESSARY:
                    tb.b(isPowerOfTwo(x));
                case FLOOR:
                    break;
                case CEILING:
                    increment = !isPowerOfTwo(x);
                    break;
                case DOWN:
                    if (exponent < 0) {
                        increment = true;
                    }
                    increment &= !isPowerOfTwo(x);
                    break;
                case UP:
                    if (exponent >= 0) {
                        increment = true;
                    }
                    increment &= !isPowerOfTwo(x);
                    break;
                case HALF_EVEN:
                case HALF_UP:
                case HALF_DOWN:
                    // mantissa scaled into [1, 2); round up when its square exceeds 2
                    double mantissaRound = Double.longBitsToDouble(Double.doubleToRawLongBits(x) & 0x000fffffffffffffL | 0x3ff0000000000000L);
                    if (mantissaRound * mantissaRound > 2.0) {
                        increment = true;
                    }
                    break;
                default:
                    throw new AssertionError();
            }
            return increment ? exponent + 1 : exponent;
        }
        // subnormal input: scale by 2^52 and correct the result
        return ceilingLog2(x * 4.503599627370496E15) - 52;
    }
}
