/*
 * Immutable value holding one detected ML Kit face, its landmark points and a quality score,
 * compared and hashed by all three fields.
 */
package app.search;

import android.graphics.PointF;

import com.google.mlkit.vision.face.Face;

import java.util.List;

public final class FaceCandidate {
    public final Face face;
    public final List<PointF> landmarks;
    public final double quality;

    public FaceCandidate(Face face, List landmarks, double quality) {
        this.face = face;
        this.landmarks = landmarks;
        this.quality = quality;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof FaceCandidate) {
                FaceCandidate candidate = (FaceCandidate) other;
                // Quality is compared with Double.compare rather than ==, so two NaN scores count
                // as equal while 0.0 and -0.0 do not.
                if (face.equals(candidate.face) && landmarks.equals(candidate.landmarks)
                        && Double.compare(quality, candidate.quality) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields with multiplier 31 as (face*31 + landmarks)*31 + hash(quality).
        // Double.hashCode and Double.compare both work from the same bit pattern, so equal
        // candidates always hash alike.
        int hash = face.hashCode() * 31;
        int result = (landmarks.hashCode() + hash) * 31;
        return Double.hashCode(quality) + result;
    }

    @Override
    public final String toString() {
        return "FaceCandidate(face=" + face + ", landmarks=" + landmarks + ", quality=" + quality + ")";
    }
}
