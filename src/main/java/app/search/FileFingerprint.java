/*
 * Immutable record of a file's size, modification time and extraction version. Two fingerprints
 * are equal only when all three match, so a change in any one of them makes them differ.
 */
package app.search;

public final class FileFingerprint {
    public final long fileSize;
    public final long modifiedAt;
    public final int extractionVersion;

    public FileFingerprint(long fileSize, long modifiedAt, int extractionVersion) {
        this.fileSize = fileSize;
        this.modifiedAt = modifiedAt;
        this.extractionVersion = extractionVersion;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FileFingerprint)) {
            return false;
        }
        FileFingerprint fileFingerprint = (FileFingerprint) other;
        return this.fileSize == fileFingerprint.fileSize && this.modifiedAt == fileFingerprint.modifiedAt && this.extractionVersion == fileFingerprint.extractionVersion;
    }

    @Override
    public final int hashCode() {
        // Adds the version to a value that AppHelpers.mixHash builds from modifiedAt and the size
        // hash times 31, so equal fingerprints get equal hashes.
        return Integer.hashCode(this.extractionVersion) + AppHelpers.mixHash(this.modifiedAt, Long.hashCode(this.fileSize) * 31, 31);
    }

    @Override
    public final String toString() {
        long size = this.fileSize;
        long modified = this.modifiedAt;
        int version = this.extractionVersion;
        StringBuilder builder = new StringBuilder("FileFingerprint(size=").append(size).append(", modifiedAt=");
        builder.append(modified);
        builder.append(", extractionVersion=");
        builder.append(version);
        builder.append(")");
        return builder.toString();
    }
}
