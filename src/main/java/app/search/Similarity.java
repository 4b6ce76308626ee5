/*
 * Scores how well one person's face prototypes are matched by another's, using
 * FaceClustering.similarity on the stored embeddings.
 */
package app.search;

/** How well one person's faces are supported by another person's faces. */
public final class Similarity {
    private Similarity() {
    }

    /**
     * The mean, over the prototypes of first, of each one's best similarity (FaceClustering.similarity) to a prototype
     * of second. It is directional; CandidatePairFilter takes the smaller of both directions. A
     * person without prototypes gives 0.
     */
    public static float clusterSimilarity(FaceCluster first, FaceCluster second) {
        if (first.prototypes.isEmpty() || second.prototypes.isEmpty()) {
            return 0.0f;
        }
        float total = 0.0f;
        for (StoredPersonFace face : first.prototypes) {
            // Starts at -1 so the first similarity computed replaces it, as long as it is at least
            // -1.
            float best = -1.0f;
            for (StoredPersonFace other : second.prototypes) {
                best = Math.max(best, FaceClustering.similarity(face.embedding, other.embedding));
            }
            total += best;
        }
        // Example: if first has two prototypes whose best matches score 0.8 and 0.6, the result is
        // 0.7. In the other direction the average runs over second's prototypes, so the value can
        // differ.
        return total / first.prototypes.size();
    }
}
