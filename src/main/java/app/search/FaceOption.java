/*
 * Immutable value for one face candidate: face id, source file details, quality score, face box
 * edges and a match score, with field-by-field equality and a map form. toMap turns it into an
 * insertion-ordered map keyed by field name. In that map the edge fields are renamed faceLeft,
 * faceTop, faceRight and faceBottom, while toString uses the short names.
 */
package app.search;

import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class FaceOption {
    public final long faceId;
    public final String path;
    public final String name;
    public final long size;
    public final long modifiedAt;
    public final long capturedAt;
    public final double qualityScore;
    public final double left;
    public final double top;
    public final double right;
    public final double bottom;
    public final float matchScore;

    public FaceOption(long faceId, String path, String name, long size,
                      long modifiedAt, long capturedAt, double qualityScore,
                      double left, double top, double right, double bottom,
                      float matchScore) {
        this.faceId = faceId;
        this.path = path;
        this.name = name;
        this.size = size;
        this.modifiedAt = modifiedAt;
        this.capturedAt = capturedAt;
        this.qualityScore = qualityScore;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.matchScore = matchScore;
    }

    /**
     * Builds the twelve pairs in a fixed order and passes them to linkedMapOf, so the
     * LinkedHashMap iterates from faceId to matchScore. Primitives are boxed: faceId, size and the
     * times become Long, qualityScore and the edges become Double, and matchScore becomes Float.
     * Readers must not assume every number has one boxed type.
     */
    public LinkedHashMap<String, Object> toMap() {
        Pair[] entries = new Pair[12];
        entries[0] = new Pair<String, Object>("faceId", faceId);
        entries[1] = new Pair<String, Object>("path", path);
        entries[2] = new Pair<String, Object>("name", name);
        entries[3] = new Pair<String, Object>("size", size);
        entries[4] = new Pair<String, Object>("modifiedAt", modifiedAt);
        entries[5] = new Pair<String, Object>("capturedAt", capturedAt);
        entries[6] = new Pair<String, Object>("qualityScore", qualityScore);
        entries[7] = new Pair<String, Object>("faceLeft", left);
        entries[8] = new Pair<String, Object>("faceTop", top);
        entries[9] = new Pair<String, Object>("faceRight", right);
        entries[10] = new Pair<String, Object>("faceBottom", bottom);
        entries[11] = new Pair<String, Object>("matchScore", matchScore);
        return MapsKt.linkedMapOf(entries);
    }

    @Override
    public String toString() {
        return "FaceOption(faceId=" + faceId + ", path=" + path +
            ", name=" + name + ", size=" + size +
            ", modifiedAt=" + modifiedAt + ", capturedAt=" + capturedAt +
            ", qualityScore=" + qualityScore + ", left=" + left +
            ", top=" + top + ", right=" + right + ", bottom=" + bottom +
            ", matchScore=" + matchScore + ")";
    }

    @Override
    public int hashCode() {
        // Chains every field with multiply-by-31 in declaration order. path and name must be
        // non-null here and in equals.
        int result = Long.hashCode(faceId);
        result = 31 * result + path.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + Long.hashCode(size);
        result = 31 * result + Long.hashCode(modifiedAt);
        result = 31 * result + Long.hashCode(capturedAt);
        result = 31 * result + Double.hashCode(qualityScore);
        result = 31 * result + Double.hashCode(left);
        result = 31 * result + Double.hashCode(top);
        result = 31 * result + Double.hashCode(right);
        result = 31 * result + Double.hashCode(bottom);
        result = 31 * result + Float.hashCode(matchScore);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FaceOption)) return false;
        FaceOption that = (FaceOption) other;
        if (faceId != that.faceId) return false;
        if (!path.equals(that.path)) return false;
        if (!name.equals(that.name)) return false;
        if (size != that.size) return false;
        if (modifiedAt != that.modifiedAt) return false;
        if (capturedAt != that.capturedAt) return false;
        // Uses Double.compare and Float.compare rather than ==, so NaN equals NaN and 0.0 differs
        // from -0.0, consistent with Double.hashCode and Float.hashCode.
        if (Double.compare(qualityScore, that.qualityScore) != 0) return false;
        if (Double.compare(left, that.left) != 0) return false;
        if (Double.compare(top, that.top) != 0) return false;
        if (Double.compare(right, that.right) != 0) return false;
        if (Double.compare(bottom, that.bottom) != 0) return false;
        return Float.compare(matchScore, that.matchScore) == 0;
    }
}
