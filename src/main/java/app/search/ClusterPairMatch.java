/*
 * Holds one candidate match against a FaceCluster: the target cluster, five float measures, a
 * shared-path count and a combined score, all fixed at construction. Equality, hashing and text
 * form are value-based over all seven fields, so two matches built from the same inputs compare
 * equal and can serve as map keys or set members.
 */
package app.search;

import kotlin.jvm.internal.Intrinsics;

public final class ClusterPairMatch {
    public final FaceCluster target;
    public final float centroidScore;
    public final float supportScore;
    public final float bestCrossScore;
    public final int sharedPathCount;
    public final float sharedPathRatio;
    public final float score;

    public ClusterPairMatch(FaceCluster target, float centroidScore, float supportScore, float bestCrossScore, int sharedPathCount, float sharedPathRatio, float score) {
        this.target = target;
        this.centroidScore = centroidScore;
        this.supportScore = supportScore;
        this.bestCrossScore = bestCrossScore;
        this.sharedPathCount = sharedPathCount;
        this.sharedPathRatio = sharedPathRatio;
        this.score = score;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClusterPairMatch)) {
            return false;
        }
        ClusterPairMatch other = (ClusterPairMatch) o;
        // Target clusters are compared with FaceCluster's own equals, and two null targets count
        // as equal here.
        if (!Intrinsics.areEqual(target, other.target)) {
            return false;
        }
        // Float.compare is used instead of ==, so NaN matches NaN and 0.0f does not match -0.0f;
        // this agrees with Float.hashCode below, so equal objects get equal hashes.
        if (Float.compare(centroidScore, other.centroidScore) != 0) {
            return false;
        }
        if (Float.compare(supportScore, other.supportScore) != 0) {
            return false;
        }
        if (Float.compare(bestCrossScore, other.bestCrossScore) != 0) {
            return false;
        }
        if (sharedPathCount != other.sharedPathCount) {
            return false;
        }
        if (Float.compare(sharedPathRatio, other.sharedPathRatio) != 0) {
            return false;
        }
        return Float.compare(score, other.score) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with the usual multiplier 31; target.hashCode() is
        // called directly, so hashing needs a non-null target.
        int result = target.hashCode() * 31;
        result = (Float.hashCode(centroidScore) + result) * 31;
        result = (Float.hashCode(supportScore) + result) * 31;
        result = (Float.hashCode(bestCrossScore) + result) * 31;
        result = (result + Integer.hashCode(sharedPathCount)) * 31;
        result = (Float.hashCode(sharedPathRatio) + result) * 31;
        return Float.hashCode(score) + result;
    }

    @Override
    public final String toString() {
        return "ClusterPairMatch(target=" + target + ", centroidScore=" + centroidScore + ", supportScore=" + supportScore + ", bestCrossScore=" + bestCrossScore
                + ", sharedPathCount=" + sharedPathCount + ", sharedPathRatio=" + sharedPathRatio + ", score=" + score + ")";
    }
}
