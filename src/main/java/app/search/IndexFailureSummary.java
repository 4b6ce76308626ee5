/*
 * Immutable tally of indexing failures for one reason and file type, with how many of them can be
 * retried. Equality and hashing compare all four fields, and reason and fileType must be non-null.
 */
package app.search;

public final class IndexFailureSummary {
    public final String reason;
    public final String fileType;
    public final int count;
    public final int retryableCount;

    /**
     * Arguments come counts first and strings second, unlike the field order shown by toString.
     * Both counts are ints, so the compiler cannot catch them being swapped.
     */
    public IndexFailureSummary(int count, int retryableCount, String reason, String fileType) {
        this.reason = reason;
        this.fileType = fileType;
        this.count = count;
        this.retryableCount = retryableCount;
    }

    @Override
    public String toString() {
        return "IndexFailureSummary(reason=" + reason +
            ", fileType=" + fileType + ", count=" + count +
            ", retryableCount=" + retryableCount + ")";
    }

    @Override
    public int hashCode() {
        int result = reason.hashCode();
        result = 31 * result + fileType.hashCode();
        result = 31 * result + Integer.hashCode(count);
        return 31 * result + Integer.hashCode(retryableCount);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof IndexFailureSummary)) return false;
        IndexFailureSummary that = (IndexFailureSummary) other;
        if (!reason.equals(that.reason)) return false;
        if (!fileType.equals(that.fileType)) return false;
        if (count != that.count) return false;
        return retryableCount == that.retryableCount;
    }
}
