/*
 * Immutable value for one photo in a face group: file path, name, size, modification and capture
 * times, a quality score, and the face box as four edge coordinates. Equality and hashing cover
 * all ten fields. Doubles are compared with Double.compare, so NaN equals NaN and 0.0 differs from
 * -0.0, which matches Double.hashCode.
 */
package app.search;

public final class FaceMember {
    public final String path;
    public final String name;
    public final long size;
    public final long modifiedAt;
    public final long capturedAt;
    public final double quality;
    public final double faceLeft;
    public final double faceTop;
    public final double faceRight;
    public final double faceBottom;

    public FaceMember(String path, String name, long size, long modifiedAt, long capturedAt,
                      double quality, double faceLeft, double faceTop, double faceRight, double faceBottom) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.modifiedAt = modifiedAt;
        this.capturedAt = capturedAt;
        this.quality = quality;
        this.faceLeft = faceLeft;
        this.faceTop = faceTop;
        this.faceRight = faceRight;
        this.faceBottom = faceBottom;
    }

    /**
     * Prints with the prefix "Member(" rather than the class name, so log text does not show
     * FaceMember.
     */
    @Override
    public String toString() {
        return "Member(path=" + path + ", name=" + name + ", size=" + size +
            ", modifiedAt=" + modifiedAt + ", capturedAt=" + capturedAt +
            ", quality=" + quality + ", faceLeft=" + faceLeft +
            ", faceTop=" + faceTop + ", faceRight=" + faceRight +
            ", faceBottom=" + faceBottom + ")";
    }

    @Override
    public int hashCode() {
        // path and name must be non-null, since hashCode and equals dereference both without a
        // check.
        int result = path.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + Long.hashCode(size);
        result = 31 * result + Long.hashCode(modifiedAt);
        result = 31 * result + Long.hashCode(capturedAt);
        result = 31 * result + Double.hashCode(quality);
        result = 31 * result + Double.hashCode(faceLeft);
        result = 31 * result + Double.hashCode(faceTop);
        result = 31 * result + Double.hashCode(faceRight);
        result = 31 * result + Double.hashCode(faceBottom);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FaceMember)) return false;
        FaceMember that = (FaceMember) other;
        if (!path.equals(that.path)) return false;
        if (!name.equals(that.name)) return false;
        if (size != that.size) return false;
        if (modifiedAt != that.modifiedAt) return false;
        if (capturedAt != that.capturedAt) return false;
        if (Double.compare(quality, that.quality) != 0) return false;
        if (Double.compare(faceLeft, that.faceLeft) != 0) return false;
        if (Double.compare(faceTop, that.faceTop) != 0) return false;
        if (Double.compare(faceRight, that.faceRight) != 0) return false;
        return Double.compare(faceBottom, that.faceBottom) == 0;
    }
}
