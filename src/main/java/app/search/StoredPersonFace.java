/*
 * Immutable record of one detected face: its id, source file path and index within that file, a
 * quality score, an embedding vector, optional bounding-box edges, an optional identity id, and
 * two flags. Equality, hashing and the text form handle the embedding by content through Arrays.
 * FaceCluster uses id to tell whether a face is already a prototype and to deduplicate candidates,
 * reads qualityScore and embedding for scoring, and collects path into its path set.
 */
package app.search;

import java.util.Arrays;
import java.util.Objects;

public final class StoredPersonFace {
    /**
     * FaceCluster's prototype selection treats two faces with the same id as one, even when their
     * other fields differ.
     */
    public final long id;
    public final String path;
    public final int faceIndex;
    public final double qualityScore;
    /**
     * The constructor stores the caller's array without copying it, so later changes the caller
     * makes to that array show up here and in equality.
     */
    public final float[] embedding;
    /**
     * The box edges are nullable boxed doubles; null edges compare equal to each other and hash to
     * 0.
     */
    public final Double left;
    public final Double top;
    public final Double right;
    public final Double bottom;
    public final String identityId;
    public final boolean assignmentLocked;
    public final boolean excluded;

    public StoredPersonFace(long id, String path, int faceIndex, double qualityScore, float[] embedding, Double left, Double top, Double right, Double bottom, String identityId, boolean assignmentLocked, boolean excluded) {
        this.id = id;
        this.path = path;
        this.faceIndex = faceIndex;
        this.qualityScore = qualityScore;
        this.embedding = embedding;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.identityId = identityId;
        this.assignmentLocked = assignmentLocked;
        this.excluded = excluded;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StoredPersonFace)) {
            return false;
        }
        StoredPersonFace storedPersonFace = (StoredPersonFace) other;
        // path is dereferenced here and in hashCode, so it must be non-null for these methods; the
        // bounds and identityId may be null.
        return this.id == storedPersonFace.id && this.path.equals(storedPersonFace.path) && this.faceIndex == storedPersonFace.faceIndex && Double.compare(this.qualityScore, storedPersonFace.qualityScore) == 0 && Arrays.equals(this.embedding, storedPersonFace.embedding) && Objects.equals(this.left, storedPersonFace.left) && Objects.equals(this.top, storedPersonFace.top) && Objects.equals(this.right, storedPersonFace.right) && Objects.equals(this.bottom, storedPersonFace.bottom) && Objects.equals(this.identityId, storedPersonFace.identityId) && this.assignmentLocked == storedPersonFace.assignmentLocked && this.excluded == storedPersonFace.excluded;
    }

    @Override
    public final int hashCode() {
        // Folds every field with multiplier 31; the embedding contributes through Arrays.hashCode,
        // so equal contents hash alike.
        return Boolean.hashCode(this.excluded) + ((Boolean.hashCode(this.assignmentLocked) + ((Objects.hashCode(this.bottom) + ((Objects.hashCode(this.right) + ((Objects.hashCode(this.top) + ((Objects.hashCode(this.left) + ((Arrays.hashCode(this.embedding) + (((Long.hashCode(this.id) * 31 + Objects.hashCode(this.path)) * 31 + Integer.hashCode(this.faceIndex)) * 31 + Double.hashCode(this.qualityScore)) * 31) * 31)) * 31)) * 31)) * 31)) * 31 + Objects.hashCode(this.identityId)) * 31) * 31);
    }

    @Override
    public final String toString() {
        long faceId = this.id;
        String facePath = this.path;
        int index = this.faceIndex;
        double quality = this.qualityScore;
        String embeddingText = Arrays.toString(this.embedding);
        Double leftEdge = this.left;
        Double topEdge = this.top;
        Double rightEdge = this.right;
        Double bottomEdge = this.bottom;
        String identity = this.identityId;
        StringBuilder builder = new StringBuilder("StoredPersonFace(id=");
        builder.append(faceId);
        builder.append(", path=");
        builder.append(facePath);
        builder.append(", faceIndex=");
        builder.append(index);
        builder.append(", qualityScore=");
        builder.append(quality);
        builder.append(", embedding=");
        builder.append(embeddingText);
        builder.append(", left=");
        builder.append(leftEdge);
        builder.append(", top=");
        builder.append(topEdge);
        builder.append(", right=");
        builder.append(rightEdge);
        builder.append(", bottom=");
        builder.append(bottomEdge);
        builder.append(", identityId=");
        builder.append(identity);
        builder.append(", assignmentLocked=");
        builder.append(this.assignmentLocked);
        builder.append(", excluded=");
        builder.append(this.excluded);
        builder.append(")");
        return builder.toString();
    }
}
