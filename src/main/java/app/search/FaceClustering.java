/*
 * Turns stored face embeddings into person identities in three passes. First it seeds one cluster
 * per identity already stored. Then it places each remaining face into the best-matching cluster
 * or a fresh one. Finally it merges clusters that pair up as the same person. The same FaceCluster
 * objects are shared by all passes: addMember is how faces enter them, and match reads their
 * paths, prototypes and normalizedSum. Nothing is written to storage here; the returned map is the
 * only output.
 */
package app.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import search.Mapper;

/**
 * Face clustering for people organization. assignIdentities groups stored faces into identities and
 * similarity is the similarity of two unit-length embeddings.
 */
public final class FaceClustering {
    /**
     * A face joins the best-matching person only when all three scores reach these values;
     * otherwise it starts a new person.
     */
    private static final float JOIN_CENTROID = 0.42f;
    private static final float JOIN_PROTOTYPE = 0.48f;
    private static final float JOIN_SCORE = 0.46f;

    private FaceClustering() {
    }

    /**
     * Dot product over the shared length. Embeddings are stored at unit length, so this is their
     * cosine, in about -1..1.
     */
    public static float similarity(float[] first, float[] second) {
        // Only the first min(length) values are multiplied, so vectors of different lengths give a
        // partial dot product instead of an error, and an empty vector gives 0. Example: (0.6,
        // 0.8) and (0.8, 0.6) give 0.48 + 0.48 = 0.96.
        int length = Math.min(first.length, second.length);
        float dot = 0.0f;
        for (int index = 0; index < length; index++) {
            dot += first[index] * second[index];
        }
        return dot;
    }

    /**
     * Returns face id to identity id for every included face. Faces that already carry an identity
     * seed one person per identity, protected when any of its faces is locked. Unassigned faces
     * are then taken best quality first: each joins the best-scoring person that has no face of
     * the same photo yet, or starts a new one. Finally people that match well enough are merged,
     * smaller and unprotected ones into larger ones, and a protected person keeps its id. Excluded
     * faces take no part.
     */
    public static Map<Long, String> assignIdentities(List<StoredPersonFace> faces) {
        LinkedHashMap<Long, String> assignments = new LinkedHashMap<>();
        LinkedHashMap<String, List<StoredPersonFace>> storedIdentities = new LinkedHashMap<>();
        ArrayList<StoredPersonFace> unassigned = new ArrayList<>();
        // dimension is taken from the last included face, so all embeddings are expected to share
        // one length. With no included faces it stays 0 and the result is empty.
        int dimension = 0;
        for (StoredPersonFace face : faces) {
            if (face.excluded) {
                continue;
            }
            dimension = face.embedding.length;
            if (face.identityId.isEmpty()) {
                unassigned.add(face);
            } else {
                // The LinkedHashMap keeps identities in first-seen order, so seeded people are
                // tried in the order their faces arrived.
                storedIdentities.computeIfAbsent(face.identityId, key -> new ArrayList<>()).add(face);
            }
        }
        ArrayList<FaceCluster> clusters = new ArrayList<>();
        for (Map.Entry<String, List<StoredPersonFace>> identity : storedIdentities.entrySet()) {
            boolean locked = false;
            for (StoredPersonFace face : identity.getValue()) {
                // A single locked face is enough to protect the whole identity.
                locked |= face.assignmentLocked;
            }
            FaceCluster cluster = new FaceCluster(identity.getKey(), locked, new float[dimension]);
            for (StoredPersonFace face : identity.getValue()) {
                cluster.addMember(face);
            }
            clusters.add(cluster);
        }
        // Best quality first, then face id.
        unassigned.sort(new ResultComparator(new Mapper(7), 3));
        Mapper byMatchScore = new Mapper(15);
        for (StoredPersonFace face : unassigned) {
            ClusterMatch best = null;
            for (FaceCluster cluster : clusters) {
                // A person who already has a face in this photo is skipped, so the new face never
                // joins someone already seen there.
                if (cluster.paths.contains(face.path)) {
                    continue;
                }
                ClusterMatch match = match(cluster, face);
                // A match replaces best only when byMatchScore orders it strictly first, so on a
                // tie the earlier cluster stays.
                if (best == null || byMatchScore.compare(match, best) < 0) {
                    best = match;
                }
            }
            // Example: centroid 0.45, prototype 0.50 and score 0.47 join. A centroid of 0.40 fails
            // the first test and starts a new person, however high the other two are.
            if (best != null && best.centroidScore >= JOIN_CENTROID && best.prototypeScore >= JOIN_PROTOTYPE
                    && best.score >= JOIN_SCORE) {
                best.cluster.addMember(face);
            } else {
                // New people get a random id and no protection. They are added to clusters at
                // once, so later faces in this loop can join them.
                FaceCluster cluster = new FaceCluster(UUID.randomUUID().toString(), false, new float[dimension]);
                cluster.addMember(face);
                clusters.add(cluster);
            }
        }
        // mergeClusters removes absorbed people from clusters in place. The loop below reads only
        // the survivors, so every included face is mapped exactly once.
        mergeClusters(clusters);
        for (FaceCluster cluster : clusters) {
            for (StoredPersonFace member : cluster.members) {
                assignments.put(member.id, cluster.id);
            }
        }
        return assignments;
    }

    /**
     * Centroid: similarity to the normalised sum. Prototype: the best similarity to one of the
     * person's prototypes. Multi-view: FaceCluster.scoreCluster over the prototypes (the mean of
     * the three closest, blended with the face's quality).
     */
    private static ClusterMatch match(FaceCluster cluster, StoredPersonFace face) {
        float centroid = similarity(face.embedding, cluster.normalizedSum());
        // -1 is the lowest possible cosine, so any prototype replaces it. A person with no
        // prototypes keeps -1, which fails JOIN_PROTOTYPE.
        float prototype = -1.0f;
        for (StoredPersonFace member : cluster.prototypes) {
            prototype = Math.max(prototype, similarity(face.embedding, member.embedding));
        }
        float multiView = FaceCluster.scoreCluster(cluster, face, new ArrayList(cluster.prototypes));
        // The weights add up to 1. Example: centroid 0.5, prototype 0.6 and multi-view 0.4 give
        // 0.2 + 0.21 + 0.1 = 0.51.
        float score = 0.4f * centroid + 0.35f * prototype + 0.25f * multiView;
        return new ClusterMatch(cluster, centroid, prototype, multiView, score);
    }

    /**
     * Visits unprotected people first, then smaller ones, then those of higher average quality.
     * Each still present merges with its best accepted partner (CandidatePairFilter modes 0 to 2).
     */
    private static void mergeClusters(ArrayList<FaceCluster> clusters) {
        // Sorting a copy leaves clusters in its own order. order still lists people that get
        // absorbed later, and absorbedIds filters those out.
        ArrayList<FaceCluster> order = new ArrayList<>(clusters);
        order.sort(new ResultComparator(new ResultComparator(new Mapper(16), 13), 14));
        Set<String> absorbedIds = new HashSet<>();
        Mapper byPairScore = new Mapper(17);
        for (FaceCluster cluster : order) {
            if (absorbedIds.contains(cluster.id)) {
                continue;
            }
            CandidatePairFilter allowed = new CandidatePairFilter(cluster, 0);
            CandidatePairFilter scorer = new CandidatePairFilter(cluster, 1);
            CandidatePairFilter accepted = new CandidatePairFilter(cluster, 2);
            ClusterPairMatch best = null;
            for (FaceCluster other : clusters) {
                // other runs over the current list, so people absorbed earlier are no longer
                // candidates.
                if (!(Boolean) allowed.invoke(other)) {
                    continue;
                }
                ClusterPairMatch match = (ClusterPairMatch) scorer.invoke(other);
                // A pair must be accepted and must also rank strictly ahead of the current best
                // under byPairScore.
                if ((Boolean) accepted.invoke(match) && (best == null || byPairScore.compare(match, best) < 0)) {
                    best = match;
                }
            }
            if (best == null) {
                continue;
            }
            // A protected cluster always survives and takes in its partner. Otherwise the partner
            // survives. Example: unprotected A pairs with B, so B keeps its id and A's members
            // move to B.
            FaceCluster survivor = cluster.protectedIdentity ? cluster : best.target;
            FaceCluster absorbed = survivor == cluster ? best.target : cluster;
            for (StoredPersonFace member : absorbed.members) {
                survivor.addMember(member);
            }
            absorbedIds.add(absorbed.id);
            // Removal compares object identity, so only the absorbed cluster is dropped. The
            // survivor stays in clusters with its grown member list and remains a candidate for
            // later visits.
            clusters.removeIf(candidate -> candidate == absorbed);
        }
    }
}
