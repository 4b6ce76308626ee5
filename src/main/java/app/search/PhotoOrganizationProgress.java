/*
 * Immutable snapshot of a photo organization run: a phase string, the total count, how many items
 * were analyzed, taken from cache or failed, and the number of groups so far. Equality covers
 * every field and compares phase null-safely through Intrinsics.areEqual. hashCode calls
 * phase.hashCode directly, so phase must be non-null there.
 */
package app.search;

import kotlin.jvm.internal.Intrinsics;

public final class PhotoOrganizationProgress {
    public final String phase;
    public final int total;
    public final int analyzed;
    public final int cached;
    public final int failed;
    public final int groupCount;

    /**
     * Nothing here checks that analyzed, cached and failed add up to total or that any count is
     * non-negative.
     */
    public PhotoOrganizationProgress(String phase, int total, int analyzed,
                                     int cached, int failed, int groupCount) {
        this.phase = phase;
        this.total = total;
        this.analyzed = analyzed;
        this.cached = cached;
        this.failed = failed;
        this.groupCount = groupCount;
    }

    @Override
    public String toString() {
        return "PhotoOrganizationProgress(phase=" + phase + ", total=" +
            total + ", analyzed=" + analyzed + ", cached=" + cached +
            ", failed=" + failed + ", groupCount=" + groupCount + ")";
    }

    @Override
    public int hashCode() {
        int result = phase.hashCode();
        result = 31 * result + Integer.hashCode(total);
        result = 31 * result + Integer.hashCode(analyzed);
        result = 31 * result + Integer.hashCode(cached);
        result = 31 * result + Integer.hashCode(failed);
        return 31 * result + Integer.hashCode(groupCount);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PhotoOrganizationProgress)) return false;
        PhotoOrganizationProgress that = (PhotoOrganizationProgress) other;
        if (!Intrinsics.areEqual(phase, that.phase)) return false;
        if (total != that.total) return false;
        if (analyzed != that.analyzed) return false;
        if (cached != that.cached) return false;
        if (failed != that.failed) return false;
        return groupCount == that.groupCount;
    }
}
