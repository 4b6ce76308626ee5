/*
 * Immutable record of one preview session. It keeps the file's identity and kind as they were when
 * the preview was opened.
 */
package app.search;

/**
 * One open preview: the file it was opened for, pinned by path, size and modification time so
 * later chunk, page and open requests can refuse a file that changed since.
 */
public final class PreviewSession {
    public final String sessionId;
    public final String path;
    public final long size;
    public final long modifiedAt;
    public final String kind;
    public final int pageCount;

    /**
     * Values are stored exactly as given. Nothing here checks them against the file; comparing
     * size and modifiedAt with the file on disk is up to the caller.
     */
    public PreviewSession(String sessionId, String path, long size, long modifiedAt, String kind, int pageCount) {
        this.sessionId = sessionId;
        this.path = path;
        this.size = size;
        this.modifiedAt = modifiedAt;
        this.kind = kind;
        this.pageCount = pageCount;
    }
}
