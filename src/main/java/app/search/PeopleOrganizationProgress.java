/*
 * Immutable snapshot of a progress report: a phase label plus five counters (total, analyzed,
 * cached, failed, groupCount), compared and hashed by value over all six fields.
 */
package app.search;

import kotlin.jvm.internal.Intrinsics;

public final class PeopleOrganizationProgress {

    public final String phase;

    public final int total;

    public final int analyzed;

    public final int cached;

    public final int failed;

    public final int groupCount;

    /**
     * The constructor checks nothing, so the counters may hold any values, in any relation to
     * total.
     */
    public PeopleOrganizationProgress(String phase, int total, int analyzed, int cached, int failed, int groupCount) {
        this.phase = phase;
        this.total = total;
        this.analyzed = analyzed;
        this.cached = cached;
        this.failed = failed;
        this.groupCount = groupCount;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        // Fields are compared in declaration order and the first difference returns false; phase
        // goes through areEqual, so two null phases count as equal.
        if (this == other) {
            return true;
        }
        if (!(other instanceof PeopleOrganizationProgress)) {
            return false;
        }
        PeopleOrganizationProgress peopleOrganizationProgress = (PeopleOrganizationProgress) other;
        if (!Intrinsics.areEqual(this.phase, peopleOrganizationProgress.phase)) {
            return false;
        }
        if (this.total != peopleOrganizationProgress.total) {
            return false;
        }
        if (this.analyzed != peopleOrganizationProgress.analyzed) {
            return false;
        }
        if (this.cached != peopleOrganizationProgress.cached) {
            return false;
        }
        if (this.failed != peopleOrganizationProgress.failed) {
            return false;
        }
        return this.groupCount == peopleOrganizationProgress.groupCount;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Standard 31-multiplier fold in declaration order with groupCount added last; two
        // snapshots that differ only by 1 in failed differ in hash by 31.
        return Integer.hashCode(this.groupCount) + ((((this.phase.hashCode() * 31 + Integer.hashCode(this.total)) * 31 + Integer.hashCode(this.analyzed)) * 31 + Integer.hashCode(this.cached)) * 31 + Integer.hashCode(this.failed)) * 31;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "PeopleOrganizationProgress(phase=" + this.phase + ", total=" + this.total + ", analyzed=" + this.analyzed + ", cached=" + this.cached + ", failed=" + this.failed + ", groupCount=" + this.groupCount + ")";
    }
}
