/*
 * Immutable value bundling the measurements taken for one image path: exposure, pixel count,
 * technical sharpness, whether face detection succeeded, face and evaluated-eye counts, the lowest
 * eye-open probability and face sharpness. Equality, hashing and printing cover all nine fields,
 * so two signals for the same path that differ in any one measurement are distinct.
 */
package app.search;

public final class BestShotSignal {
    public final boolean faceDetectionSucceeded;
    public final int faceCount;
    public final double faceSharpness;
    public final double technicalSharpness;
    public final int evaluatedEyeCount;
    public final double minimumEyeOpenProbability;
    public final String path;
    public final double exposure;
    public final long resolutionPixels;

    /**
     * Arguments come in a different order from the field declarations: faceSharpness is the last
     * parameter but the third field, so callers must follow this parameter order.
     */
    public BestShotSignal(String path, double exposure, long resolutionPixels, double technicalSharpness,
                          boolean faceDetectionSucceeded, int faceCount, int evaluatedEyeCount,
                          double minimumEyeOpenProbability, double faceSharpness) {
        this.path = path;
        this.exposure = exposure;
        this.resolutionPixels = resolutionPixels;
        this.technicalSharpness = technicalSharpness;
        this.faceDetectionSucceeded = faceDetectionSucceeded;
        this.faceCount = faceCount;
        this.evaluatedEyeCount = evaluatedEyeCount;
        this.minimumEyeOpenProbability = minimumEyeOpenProbability;
        this.faceSharpness = faceSharpness;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BestShotSignal)) {
            return false;
        }
        BestShotSignal bestShotSignal = (BestShotSignal) obj;
        // path is dereferenced directly, so equals and hashCode need a non-null path on this
        // object. Doubles go through Double.compare, which treats NaN as equal to NaN and 0.0 as
        // different from -0.0, matching Double.hashCode.
        return this.path.equals(bestShotSignal.path)
                && Double.compare(this.exposure, bestShotSignal.exposure) == 0
                && this.resolutionPixels == bestShotSignal.resolutionPixels
                && Double.compare(this.technicalSharpness, bestShotSignal.technicalSharpness) == 0
                && this.faceDetectionSucceeded == bestShotSignal.faceDetectionSucceeded
                && this.faceCount == bestShotSignal.faceCount
                && this.evaluatedEyeCount == bestShotSignal.evaluatedEyeCount
                && Double.compare(this.minimumEyeOpenProbability, bestShotSignal.minimumEyeOpenProbability) == 0
                && Double.compare(this.faceSharpness, bestShotSignal.faceSharpness) == 0;
    }

    @Override
    public final int hashCode() {
        // Fields are folded with multiplier 31 in the same order as equals; resolutionPixels
        // enters through AppHelpers.mixHash with the running value e and 31, and faceSharpness is
        // added last.
        int e = (this.path.hashCode() * 31 + Double.hashCode(this.exposure)) * 31;
        long j = this.resolutionPixels;
        return Double.hashCode(this.faceSharpness) + ((((Boolean.hashCode(this.faceDetectionSucceeded) + (AppHelpers.mixHash(j, e, 31) + Double.hashCode(this.technicalSharpness)) * 31) * 31 + Integer.hashCode(this.faceCount)) * 31 + Integer.hashCode(this.evaluatedEyeCount)) * 31 + Double.hashCode(this.minimumEyeOpenProbability)) * 31;
    }

    @Override
    public final String toString() {
        return "BestShotSignal(path=" + this.path + ", exposure=" + this.exposure + ", resolutionPixels=" + this.resolutionPixels + ", technicalSharpness=" + this.technicalSharpness + ", faceDetectionSucceeded=" + this.faceDetectionSucceeded + ", faceCount=" + this.faceCount + ", evaluatedEyeCount=" + this.evaluatedEyeCount + ", minimumEyeOpenProbability=" + this.minimumEyeOpenProbability + ", faceSharpness=" + this.faceSharpness + ')';
    }
}
