// Stand-in under the R8 name ai.onnxruntime.b_2 (not in the served onnxruntime): R8's outlines of compiler-generated
// data-class hashCode steps ((acc + hashCode(v)) * m) and of string building.
package ai.onnxruntime;

import java.util.Objects;

public final class b_2 {
    private b_2() {
    }

    public static int E(int value, int acc, int multiplier) {
        return (acc + Integer.hashCode(value)) * multiplier;
    }

    public static int e(double value, int acc, int multiplier) {
        return (acc + Double.hashCode(value)) * multiplier;
    }

    public static int h(int acc, int multiplier, String value) {
        return (acc + Objects.hashCode(value)) * multiplier;
    }

    /** prefix + value (the call passes the value first). */
    public static String n(int value, String prefix) {
        return prefix + value;
    }

    public static String p(String a, Object b) {
        return a + b;
    }

    public static String s(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static StringBuilder t(String a, long b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static StringBuilder u(String a, Object b, String c, Object d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }
}
