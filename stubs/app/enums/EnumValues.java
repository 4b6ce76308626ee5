// Stand-in under the R8 name app.enums.EnumValues: R8's enum-unboxing values() outline, the ordinals 1..n of an
// unboxed enum.
package app.enums;

public final class EnumValues {
    private EnumValues() {
    }

    public static int[] ordinals(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
