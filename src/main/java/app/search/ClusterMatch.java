/*
 * Holds one face cluster with three component scores (centroid, prototype, multi-view) and a
 * combined score, as an immutable value with field-by-field equality, hashing and a text form.
 */
package app.search;

import kotlin.jvm.internal.Intrinsics;

public final class ClusterMatch {
    public final FaceCluster cluster;
    public final float centroidScore;
    public final float prototypeScore;
    public final float multiViewScore;
    public final float score;

    public ClusterMatch(FaceCluster cluster, float centroidScore, float prototypeScore, float multiViewScore, float score) {
        // Dereferences cluster, so a null argument fails here with a NullPointerException rather
        // than later in hashCode.
        cluster.getClass();
        this.cluster = cluster;
        this.centroidScore = centroidScore;
        this.prototypeScore = prototypeScore;
        this.multiViewScore = multiViewScore;
        this.score = score;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClusterMatch)) {
            return false;
        }
        ClusterMatch clusterMatch = (ClusterMatch) other;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==,
        // which keeps equality consistent with Float.hashCode.
        return Intrinsics.areEqual(this.cluster, clusterMatch.cluster) && Float.compare(this.centroidScore, clusterMatch.centroidScore) == 0 && Float.compare(this.prototypeScore, clusterMatch.prototypeScore) == 0 && Float.compare(this.multiViewScore, clusterMatch.multiViewScore) == 0 && Float.compare(this.score, clusterMatch.score) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31, cluster first, so equal
        // objects give equal hashes.
        return Float.hashCode(this.score) + ((Float.hashCode(this.multiViewScore) + ((Float.hashCode(this.prototypeScore) + ((Float.hashCode(this.centroidScore) + (this.cluster.hashCode() * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        FaceCluster faceCluster = this.cluster;
        float centroid = this.centroidScore;
        float prototype = this.prototypeScore;
        float multiView = this.multiViewScore;
        float total = this.score;
        StringBuilder builder = new StringBuilder("ClusterMatch(cluster=");
        builder.append(faceCluster);
        builder.append(", centroidScore=");
        builder.append(centroid);
        builder.append(", prototypeScore=");
        builder.append(prototype);
        builder.append(", multiViewScore=");
        builder.append(multiView);
        builder.append(", score=");
        builder.append(total);
        builder.append(")");
        return builder.toString();
    }
}
