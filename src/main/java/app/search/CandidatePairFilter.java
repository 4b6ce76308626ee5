/*
 * Compares face clusters against one fixed reference cluster in three stages, chosen by the mode
 * passed at construction. Mode 0 is a predicate that drops the reference itself and any pair in
 * which both clusters are protected. Mode 1 turns a surviving cluster into a ClusterPairMatch that
 * carries centroid, cross-cluster, best single-face and shared-tag scores plus a weighted total.
 * Any other mode reads those scores back and applies acceptance thresholds. All three stages share
 * the reference, and none of them modifies it.
 */
package app.search;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * One Function1 with three behaviours chosen by mode: 0 filters which clusters may pair with the
 * reference, 1 builds a ClusterMatch of scores, and any other value accepts or rejects such a
 * match.
 */
public final class CandidatePairFilter implements Function1 {
    /**
     * Any value other than 0 or 1 selects the acceptance test, so an unexpected mode silently
     * falls into that branch and casts its argument to ClusterPairMatch.
     */
    public final int mode;
    public final FaceCluster reference;

    public CandidatePairFilter(FaceCluster reference, int mode) {
        this.mode = mode;
        this.reference = reference;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.mode) {
            case 0: {
                FaceCluster cluster = (FaceCluster)arg;
                FaceCluster reference = this.reference;
                // The comparison uses object identity, not equals, to exclude the reference. A
                // protected cluster may still pair with an unprotected one; only a
                // protected-with-protected pair is rejected.
                return cluster != reference && (!reference.protectedIdentity || !cluster.protectedIdentity);
            }
            case 1: {
                FaceCluster cluster = (FaceCluster)arg;
                FaceCluster reference = this.reference;
                float[] referenceEmbedding = reference.normalizedSum();
                Set referenceTags = reference.paths;
                float[] clusterEmbedding = cluster.normalizedSum();
                Set clusterTags = cluster.paths;
                List clusterFaces = cluster.members;
                float centroidSimilarity = FaceClustering.similarity(referenceEmbedding, clusterEmbedding);
                // Taking the minimum of the two directions makes the score symmetric and as low as
                // the weaker direction.
                float crossSimilarity = Math.min(Similarity.clusterSimilarity(reference, cluster), Similarity.clusterSimilarity(cluster, reference));
                // The first reference face seeds the running maximum, so a reference or a
                // candidate with no members ends in NoSuchElementException rather than a zero
                // score.
                Iterator referenceIterator = ((Iterable)reference.members).iterator();
                if (referenceIterator.hasNext()) {
                    StoredPersonFace referenceFace = (StoredPersonFace)referenceIterator.next();
                    Iterable candidates = (Iterable)clusterFaces;
                    Iterator candidateIterator = candidates.iterator();
                    compare: {
                        if (candidateIterator.hasNext()) {
                            // best similarity over all face pairs of the two clusters
                            StoredPersonFace candidateFace = (StoredPersonFace)candidateIterator.next();
                            float bestFaceSimilarity = FaceClustering.similarity(referenceFace.embedding, candidateFace.embedding);
                            while (candidateIterator.hasNext()) {
                                StoredPersonFace otherFace = (StoredPersonFace)candidateIterator.next();
                                bestFaceSimilarity = Math.max(bestFaceSimilarity, FaceClustering.similarity(referenceFace.embedding, otherFace.embedding));
                            }
                            // Each further reference face finds its own best match over all
                            // candidate faces and folds it into the overall maximum; the candidate
                            // list is iterated afresh for each row.
                            while (referenceIterator.hasNext()) {
                                StoredPersonFace nextReferenceFace = (StoredPersonFace)referenceIterator.next();
                                Iterator faceIterator = candidates.iterator();
                                if (!faceIterator.hasNext()) {
                                    break compare;
                                }
                                StoredPersonFace firstFace = (StoredPersonFace)faceIterator.next();
                                float rowBest = FaceClustering.similarity(nextReferenceFace.embedding, firstFace.embedding);
                                while (faceIterator.hasNext()) {
                                    StoredPersonFace face = (StoredPersonFace)faceIterator.next();
                                    rowBest = Math.max(rowBest, FaceClustering.similarity(nextReferenceFace.embedding, face.embedding));
                                }
                                bestFaceSimilarity = Math.max(bestFaceSimilarity, rowBest);
                            }
                            int sharedTags = 0;
                            if (referenceTags == null || !referenceTags.isEmpty()) {
                                Iterator tagIterator = referenceTags.iterator();
                                while (tagIterator.hasNext()) {
                                    // Counts the reference tags that also appear in the
                                    // candidate's tags; the negative check catches int overflow of
                                    // the counter and throws.
                                    if (clusterTags.contains((String)tagIterator.next()) && ++sharedTags < 0) {
                                        CollectionsKt.throwCountOverflow();
                                        throw null;
                                    }
                                }
                            }
                            int smallerTagCount = Math.min(referenceTags.size(), clusterTags.size());
                            // The ratio divides by the smaller tag set, floored at 1. Reference
                            // {a,b,c} and candidate {b,c} give 2 shared, divisor 2, ratio 1.0; two
                            // empty sets give 0/1 = 0.
                            int divisor = smallerTagCount < 1 ? 1 : smallerTagCount;
                            // The total weights cross and centroid similarity at 0.4 each and best
                            // face similarity at 0.2. Centroid 0.6, cross 0.5 and best 0.8 give
                            // 0.24 + 0.20 + 0.16 = 0.60.
                            return new ClusterPairMatch(cluster, centroidSimilarity, crossSimilarity, bestFaceSimilarity, sharedTags, (float)sharedTags / divisor, 0.2F * bestFaceSimilarity + (0.4F * crossSimilarity + centroidSimilarity * 0.4F));
                        }
                    }
                    // Both no-face branches end here and throw.
                    throw new NoSuchElementException();
                } else {
                    throw new NoSuchElementException();
                }
            }
            default: {
                // accept only matches without shared tags whose scores clear the thresholds
                ClusterPairMatch match = (ClusterPairMatch)arg;
                boolean noSharedTags = match.sharedPathCount == 0;
                FaceCluster cluster = match.target;
                float score = match.score;
                float bestFaceSimilarity = match.bestCrossScore;
                float crossSimilarity = match.supportScore;
                float centroidSimilarity = match.centroidScore;
                // A match passes either the strict thresholds, or the looser ones when the
                // candidate is unprotected and both clusters have at least two members. Example:
                // centroid 0.48, cross 0.53, best 0.62 and score 0.528 fail the strict path on
                // centroid but pass the looser one.
                return noSharedTags && (centroidSimilarity >= 0.5F && crossSimilarity >= 0.54F && bestFaceSimilarity >= 0.6F && score >= 0.54F || !cluster.protectedIdentity
                        && this.reference.members.size() >= 2 && cluster.members.size() >= 2 && centroidSimilarity >= 0.46F && crossSimilarity >= 0.52F && bestFaceSimilarity >= 0.6F
                        && score >= 0.51F);
            }
        }
    }
}
