/*
 * Immutable width, height and capture time of an image, compared field by field.
 */
package app.search;

public final class ImageDetails {
    public final int width;
    public final int height;
    public final long capturedAt;

    /**
     * capturedAt comes first in the constructor, unlike the field and toString order, so
     * positional calls must pass the time first.
     */
    public ImageDetails(long capturedAt, int width, int height) {
        this.width = width;
        this.height = height;
        this.capturedAt = capturedAt;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImageDetails)) {
            return false;
        }
        if (this.width != ((ImageDetails) obj).width) {
            return false;
        }
        if (this.height != ((ImageDetails) obj).height) {
            return false;
        }
        return this.capturedAt == ((ImageDetails) obj).capturedAt;
    }

    @Override
    public final int hashCode() {
        // Works out to (width·31 + height)·31 + hash of capturedAt, so equal objects get equal
        // hashes.
        return Long.hashCode(this.capturedAt) + (Integer.hashCode(this.width) * 0x1F + Integer.hashCode(this.height)) * 31;
    }

    @Override
    public final String toString() {
        return "ImageDetails(width=" + this.width + ", height=" + this.height + ", capturedAt=" + this.capturedAt + ")";
    }
}
