/*
 * Immutable record of one photo's analysis: the file's identity by path, size and modification
 * time, its sharpness and face-and-eye measurements, and an analysis version number. Equality,
 * hashing and the string form cover every field, so two records match only when file, scores and
 * version all agree.
 */
package app.search;

import kotlin.jvm.internal.Intrinsics;

public final class PhotoBestShotAnalysisRecord {
    public final String path;
    public final long size;
    public final long modifiedAt;
    public final double technicalSharpness;
    public final boolean faceDetectionSucceeded;
    public final int faceCount;
    public final int evaluatedEyeCount;
    public final double minimumEyeOpenProbability;
    public final double faceSharpness;
    /**
     * Since equals includes it, a version change alone makes otherwise identical records unequal.
     */
    public final int analysisVersion;

    public PhotoBestShotAnalysisRecord(String path, long size, long modifiedAt, double technicalSharpness, boolean faceDetectionSucceeded, int faceCount, int evaluatedEyeCount, double minimumEyeOpenProbability, double faceSharpness, int analysisVersion) {
        this.path = path;
        this.size = size;
        this.modifiedAt = modifiedAt;
        this.technicalSharpness = technicalSharpness;
        this.faceDetectionSucceeded = faceDetectionSucceeded;
        this.faceCount = faceCount;
        this.evaluatedEyeCount = evaluatedEyeCount;
        this.minimumEyeOpenProbability = minimumEyeOpenProbability;
        this.faceSharpness = faceSharpness;
        this.analysisVersion = analysisVersion;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhotoBestShotAnalysisRecord)) {
            return false;
        }
        PhotoBestShotAnalysisRecord other = (PhotoBestShotAnalysisRecord) obj;
        if (!Intrinsics.areEqual(this.path, other.path)) {
            return false;
        }
        if (this.size != other.size) {
            return false;
        }
        if (this.modifiedAt != other.modifiedAt) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching
        // Double.hashCode, so equal records hash alike.
        if (Double.compare(this.technicalSharpness, other.technicalSharpness) != 0) {
            return false;
        }
        if (this.faceDetectionSucceeded != other.faceDetectionSucceeded) {
            return false;
        }
        if (this.faceCount != other.faceCount) {
            return false;
        }
        if (this.evaluatedEyeCount != other.evaluatedEyeCount) {
            return false;
        }
        if (Double.compare(this.minimumEyeOpenProbability, other.minimumEyeOpenProbability) != 0) {
            return false;
        }
        if (Double.compare(this.faceSharpness, other.faceSharpness) != 0) {
            return false;
        }
        return this.analysisVersion == other.analysisVersion;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in order by adding each hash and multiplying by 31, starting from the
        // path's hash; path must be non-null here, since its hashCode is called directly.
        int result = this.path.hashCode() * 31;
        // size and modifiedAt go through AppHelpers.mixHash with the running value and the
        // multiplier 31 instead of the inline form.
        int withSize = AppHelpers.mixHash(this.size, result, 31);
        int withModifiedAt = AppHelpers.mixHash(this.modifiedAt, withSize, 31);
        int withTechnicalSharpness = (withModifiedAt + Double.hashCode(this.technicalSharpness)) * 31;
        int withFaceDetection = (Boolean.hashCode(this.faceDetectionSucceeded) + withTechnicalSharpness) * 31;
        int withFaceCount = (withFaceDetection + Integer.hashCode(this.faceCount)) * 31;
        int withEyeCount = (withFaceCount + Integer.hashCode(this.evaluatedEyeCount)) * 31;
        int withEyeOpen = (withEyeCount + Double.hashCode(this.minimumEyeOpenProbability)) * 31;
        int withFaceSharpness = (withEyeOpen + Double.hashCode(this.faceSharpness)) * 31;
        // The version is added last, without a further multiply.
        return Integer.hashCode(this.analysisVersion) + withFaceSharpness;
    }

    @Override
    public final String toString() {
        return "PhotoBestShotAnalysisRecord(path=" + this.path + ", size=" + this.size + ", modifiedAt=" + this.modifiedAt + ", technicalSharpness="
                + this.technicalSharpness + ", faceDetectionSucceeded=" + this.faceDetectionSucceeded + ", faceCount=" + this.faceCount + ", evaluatedEyeCount=" + this.evaluatedEyeCount
                + ", minimumEyeOpenProbability=" + this.minimumEyeOpenProbability + ", faceSharpness=" + this.faceSharpness + ", analysisVersion=" + this.analysisVersion + ")";
    }
}
