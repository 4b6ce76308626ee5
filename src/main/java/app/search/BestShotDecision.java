/*
 * Immutable result of choosing a best shot: a ranked list, a recommended path and a reason, with
 * value equality over all three. recommendedPath may be null; it hashes as 0 and is compared
 * null-safely. ranked and reason must be non-null, or hashCode and equals throw
 * NullPointerException.
 */
package app.search;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class BestShotDecision {
    public final List ranked;
    public final String recommendedPath;
    public final String reason;

    public BestShotDecision(String recommendedPath, String reason, List ranked) {
        this.ranked = ranked;
        this.recommendedPath = recommendedPath;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "BestShotDecision(ranked=" + ranked + ", recommendedPath=" +
            recommendedPath + ", reason=" + reason + ")";
    }

    @Override
    public int hashCode() {
        int result = ranked.hashCode();
        result = 31 * result + ((recommendedPath == null) ? 0 : recommendedPath.hashCode());
        return 31 * result + reason.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BestShotDecision)) return false;
        BestShotDecision that = (BestShotDecision) other;
        if (!ranked.equals(that.ranked)) return false;
        if (!Intrinsics.areEqual(recommendedPath, that.recommendedPath)) return false;
        return reason.equals(that.reason);
    }
}
