/*
 * Immutable value holding a photo's path, size, modification time, perceptual hash, pixel
 * dimensions, sharpness, exposure, quality score and content hash. equals, hashCode and toString
 * cover all ten fields.
 */
package app.search;

public final class PhotoAnalysisRecord {
    public final String path;
    public final long size;
    public final long modifiedAt;
    public final long perceptualHash;
    public final int width;
    public final int height;
    public final double sharpness;
    public final double exposure;
    public final double qualityScore;
    public final String contentHash;

    public PhotoAnalysisRecord(final String path, final long size, final long modifiedAt, final long perceptualHash, final int width, final int height, final double sharpness, final double exposure, final double qualityScore, final String contentHash) {
        this.path = path;
        this.size = size;
        this.modifiedAt = modifiedAt;
        this.perceptualHash = perceptualHash;
        this.width = width;
        this.height = height;
        this.sharpness = sharpness;
        this.exposure = exposure;
        this.qualityScore = qualityScore;
        this.contentHash = contentHash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this != obj) {
            if (obj instanceof PhotoAnalysisRecord) {
                final PhotoAnalysisRecord photoAnalysisRecord = (PhotoAnalysisRecord)obj;
                // The doubles go through Double.compare, so NaN equals NaN and 0.0 differs from
                // -0.0, consistent with Double.hashCode. path and contentHash are dereferenced, so
                // both must be non-null.
                if (!this.path.equals(photoAnalysisRecord.path) || this.size != photoAnalysisRecord.size || this.modifiedAt != photoAnalysisRecord.modifiedAt || this.perceptualHash != photoAnalysisRecord.perceptualHash || this.width != photoAnalysisRecord.width || this.height != photoAnalysisRecord.height || Double.compare(this.sharpness, photoAnalysisRecord.sharpness) != 0 || Double.compare(this.exposure, photoAnalysisRecord.exposure) != 0 || Double.compare(this.qualityScore, photoAnalysisRecord.qualityScore) != 0 || !this.contentHash.equals(photoAnalysisRecord.contentHash)) {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with multiplier 31: the three longs go through
        // AppHelpers.mixHash with the running result, the ints and doubles are added and then
        // multiplied.
        int result = this.path.hashCode() * 31;
        result = AppHelpers.mixHash(this.size, result, 31);
        result = AppHelpers.mixHash(this.modifiedAt, result, 31);
        result = AppHelpers.mixHash(this.perceptualHash, result, 31);
        result = (result + Integer.hashCode(this.width)) * 31;
        result = (result + Integer.hashCode(this.height)) * 31;
        result = (result + Double.hashCode(this.sharpness)) * 31;
        result = (result + Double.hashCode(this.exposure)) * 31;
        result = (result + Double.hashCode(this.qualityScore)) * 31;
        // The content hash is added last without a further multiply.
        return this.contentHash.hashCode() + result;
    }

    @Override
    public String toString() {
        return "PhotoAnalysisRecord(path=" + this.path + ", size=" + this.size + ", modifiedAt=" + this.modifiedAt + ", perceptualHash=" + this.perceptualHash + ", width=" + this.width + ", height=" + this.height + ", sharpness=" + this.sharpness + ", exposure=" + this.exposure + ", qualityScore=" + this.qualityScore + ", contentHash=" + this.contentHash + ')';
    }
}
