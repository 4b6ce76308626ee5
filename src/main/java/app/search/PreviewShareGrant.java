/*
 * Immutable record of one share grant: what file it covers, how it is presented, and when it
 * lapses.
 */
package app.search;

/**
 * A temporary grant to read one file through SearchFileProvider: the canonical path with the size
 * and modification time it had when granted, and the epoch millisecond at which it expires.
 */
public final class PreviewShareGrant {
    public final String canonicalPath;
    public final String displayName;
    public final String mimeType;
    public final long size;
    public final long modifiedAt;
    public final long expiresAtEpochMs;

    /**
     * Values are stored as given. expiresAtEpochMs is an absolute time, not a duration, and
     * nothing here compares it with the clock or re-checks the file.
     */
    public PreviewShareGrant(String canonicalPath, String displayName, String mimeType, long size, long modifiedAt, long expiresAtEpochMs) {
        this.canonicalPath = canonicalPath;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.size = size;
        this.modifiedAt = modifiedAt;
        this.expiresAtEpochMs = expiresAtEpochMs;
    }
}
