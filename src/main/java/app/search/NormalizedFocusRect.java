/*
 * Immutable rectangle with left, top, right and bottom edges as doubles and value-based equality.
 * The constructor checks neither the range nor the order of the edges. equals uses Double.compare,
 * so NaN equals itself and 0.0 differs from -0.0, in step with Double.hashCode.
 */
package app.search;

public final class NormalizedFocusRect {
    public final double left;
    public final double top;
    public final double right;
    public final double bottom;

    public NormalizedFocusRect(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "NormalizedFocusRect(left=" + left + ", top=" + top +
            ", right=" + right + ", bottom=" + bottom + ")";
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(left);
        result = 31 * result + Double.hashCode(top);
        result = 31 * result + Double.hashCode(right);
        return 31 * result + Double.hashCode(bottom);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NormalizedFocusRect)) return false;
        NormalizedFocusRect that = (NormalizedFocusRect) other;
        if (Double.compare(left, that.left) != 0) return false;
        if (Double.compare(top, that.top) != 0) return false;
        if (Double.compare(right, that.right) != 0) return false;
        return Double.compare(bottom, that.bottom) == 0;
    }
}
