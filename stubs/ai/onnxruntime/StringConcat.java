// Stand-in under the R8 name ai.onnxruntime.StringConcat (not in the served onnxruntime): R8's outline of a
// data-class hashCode step for a String field ((acc + hashCode(s)) * m), as b_2.h.
package ai.onnxruntime;

public final class StringConcat {
    private StringConcat() {
    }

    public static int hashString(int acc, int multiplier, String value) {
        return b_2.h(acc, multiplier, value);
    }
}
