/*
 * A cluster of stored faces that keeps a running element-wise sum of member embeddings, a member
 * list, the set of their file paths, and up to eight representative prototypes. Of the methods
 * shown, only addMember changes state: it grows the sum, records the member and its path, drops
 * the cached normalized sum, and reselects prototypes from the old prototypes plus the new face.
 * normalizedSum lazily builds a unit-length copy of the sum and reuses it until the next
 * addMember. scoreCluster and averageQuality only read members and quality scores.
 */
package app.search;

import app.media.DispatchFunction;
import search.Mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

public final class FaceCluster {
    public final String id;
    public final boolean protectedIdentity;
    /**
     * Mutated in place by addMember, and its length sets how many embedding components are summed.
     */
    public final float[] sum;
    public final List<StoredPersonFace> members;
    public final Set<String> paths;
    public final List<StoredPersonFace> prototypes;
    /**
     * Null means stale; normalizedSum sets it and addMember clears it.
     */
    public float[] normalizedCache;

    public FaceCluster(String id, boolean protectedIdentity, float[] sum) {
        ArrayList memberList = new ArrayList();
        LinkedHashSet pathSet = new LinkedHashSet();
        ArrayList prototypeList = new ArrayList();
        this.id = id;
        this.protectedIdentity = protectedIdentity;
        this.sum = sum;
        this.members = memberList;
        this.paths = pathSet;
        this.prototypes = prototypeList;
    }

    // Mixes the mean of up to three ranked candidate scores with the face's own quality score.
    public static final float scoreCluster(FaceCluster faceCluster, StoredPersonFace storedPersonFace, ArrayList list) {
        faceCluster.getClass();
        // Filters and maps the list with predicates bound to the face, sorts the resulting values
        // largest first, and keeps at most three.
        List topScores = SequencesKt.toList(SequencesKt.take(SequencesKt.sortedWith(SequencesKt.map(SequencesKt.filter(CollectionsKt.asSequence(list), new FilterPredicate(storedPersonFace, 0)), new FilterPredicate(storedPersonFace, 1)), ComparisonsKt.reverseOrder()), 3));
        if (topScores.isEmpty()) {
            // When no values survive, the score is just the face's quality score.
            return (float) storedPersonFace.qualityScore;
        }
        // Example: top values 0.9, 0.8 and 0.7 average 0.8, and times 0.92 that gives 0.736; a
        // quality of 0.5 adds 0.04, for 0.776.
        float blended = ((float) CollectionsKt.averageOfFloat(topScores)) * 0.92f;
        return (((float) storedPersonFace.qualityScore) * 0.08f) + blended;
    }

    public final float[] normalizedSum() {
        float[] cached = this.normalizedCache;
        if (cached == null) {
            // Works on a copy so the running sum stays unnormalized for later additions.
            float[] copyOf = Arrays.copyOf(this.sum, this.sum.length);
            int length = copyOf.length;
            double squareSum = 0.0d;
            for (int i = 0; i < length; i++) {
                float f = copyOf[i];
                squareSum += (double) (f * f);
            }
            float sqrt = (float) Math.sqrt(squareSum);
            // A zero sum has no direction, so it is cached unscaled as all zeros. Example: sum [3,
            // 4] has length 5 and becomes [0.6, 0.8].
            if (sqrt > 0.0f) {
                int copyLength = copyOf.length;
                for (int index = 0; index < copyLength; index++) {
                    copyOf[index] = copyOf[index] / sqrt;
                }
            }
            this.normalizedCache = copyOf;
            return copyOf;
        }
        return cached;
    }

    public final double averageQuality() {
        List<StoredPersonFace> list = this.members;
        double total = 0.0d;
        // An empty cluster averages to 0.0 instead of dividing by zero.
        if (!list.isEmpty()) {
            Iterator<StoredPersonFace> it = list.iterator();
            while (it.hasNext()) {
                total += it.next().qualityScore;
            }
            total /= (double) list.size();
        }
        return total;
    }

    public final void addMember(StoredPersonFace storedPersonFace) {
        int length = this.sum.length;
        // Indexes the embedding by the sum's length, so each embedding must be at least that long
        // or this throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < length; i++) {
            this.sum[i] = this.sum[i] + storedPersonFace.embedding[i];
        }
        // Members may repeat, but paths is a set, so a second face from the same file adds no new
        // path.
        this.members.add(storedPersonFace);
        this.paths.add(storedPersonFace.path);
        // Clearing the cache makes the next normalizedSum call recompute from the updated sum.
        this.normalizedCache = null;
        List<StoredPersonFace> list = this.prototypes;
        Iterable<StoredPersonFace> prototypeIterable = list;
        // A face that is already a prototype leaves the selection unchanged.
        if (!(prototypeIterable instanceof Collection) || !((Collection) prototypeIterable).isEmpty()) {
            Iterator<StoredPersonFace> it = prototypeIterable.iterator();
            while (it.hasNext()) {
                if (it.next().id == storedPersonFace.id) {
                    return;
                }
            }
        }
        // Candidates are the current prototypes plus the new face, deduplicated by id with the
        // first occurrence kept, then ordered by the comparator; the first one in that order seeds
        // the selection.
        ArrayList combined = (ArrayList) CollectionsKt.plus(list, storedPersonFace);
        HashSet seenIds = new HashSet();
        ArrayList distinct = new ArrayList();
        int combinedSize = combined.size();
        for (int index = 0; index < combinedSize; index++) {
            Object obj = combined.get(index);
            if (seenIds.add(Long.valueOf(((StoredPersonFace) obj).id))) {
                distinct.add(obj);
            }
        }
        List sortedCandidates = CollectionsKt.sortedWith(distinct, new ResultComparator(new Mapper(9), 4));
        ArrayList selected = new ArrayList(8);
        StoredPersonFace first = (StoredPersonFace) CollectionsKt.firstOrNull(sortedCandidates);
        if (first != null) {
            selected.add(first);
        }
        // Up to eight prototypes: each step picks the candidate that best mixes quality and distance from those chosen.
        while (selected.size() < 8 && selected.size() < sortedCandidates.size()) {
            Iterable candidates = (Iterable) sortedCandidates;
            // Candidates are filtered through a predicate built from the selected list; if none
            // remain, next is null and the loop ends below.
            Iterator iterator = SequencesKt.filterNot(CollectionsKt.asSequence(candidates), new SearchClauseBuilder(0, selected)).iterator();
            Object next = !iterator.hasNext() ? null : iterator.next();
            StoredPersonFace chosen;
            // A single remaining candidate is taken without scoring.
            if (!iterator.hasNext()) {
                chosen = (StoredPersonFace) next;
            } else {
                StoredPersonFace candidate = (StoredPersonFace) next;
                Iterator selectedIterator = selected.iterator();
                if (!selectedIterator.hasNext()) {
                    DispatchFunction.throwNoSuchElement();
                    return;
                }
                // Distance is 1 minus FaceClustering.similarity of the two embeddings, minimised over all selected
                // faces, so it measures the nearest prototype.
                float distance = 1.0f - FaceClustering.similarity(candidate.embedding, ((StoredPersonFace) selectedIterator.next()).embedding);
                while (selectedIterator.hasNext()) {
                    distance = Math.min(distance, 1.0f - FaceClustering.similarity(candidate.embedding, ((StoredPersonFace) selectedIterator.next()).embedding));
                }
                // Example: quality 0.8 with a nearest-prototype distance of 0.3 scores 0.496 +
                // 0.114 = 0.61.
                float bestScore = (((float) candidate.qualityScore) * 0.62f) + (0.38f * distance);
                do {
                    Object nextCandidate = iterator.next();
                    StoredPersonFace other = (StoredPersonFace) nextCandidate;
                    Iterator otherIterator = selected.iterator();
                    if (!otherIterator.hasNext()) {
                        DispatchFunction.throwNoSuchElement();
                        return;
                    }
                    float otherDistance = 1.0f - FaceClustering.similarity(other.embedding, ((StoredPersonFace) otherIterator.next()).embedding);
                    while (otherIterator.hasNext()) {
                        otherDistance = Math.min(otherDistance, 1.0f - FaceClustering.similarity(other.embedding, ((StoredPersonFace) otherIterator.next()).embedding));
                    }
                    float otherScore = (0.62f * ((float) other.qualityScore)) + (0.38f * otherDistance);
                    // Only a strictly higher score replaces the best, so ties keep the earlier
                    // candidate in comparator order.
                    if (Float.compare(bestScore, otherScore) < 0) {
                        bestScore = otherScore;
                        next = nextCandidate;
                    }
                } while (iterator.hasNext());
                chosen = (StoredPersonFace) next;
            }
            if (chosen == null) {
                break;
            }
            selected.add(chosen);
        }
        // The prototype list is refilled in place, so anyone holding this list reference sees the
        // new selection.
        list.clear();
        CollectionsKt.addAll(list, selected);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FaceCluster)) {
            return false;
        }
        FaceCluster faceCluster = (FaceCluster) other;
        return Intrinsics.areEqual(this.id, faceCluster.id) && this.protectedIdentity == faceCluster.protectedIdentity && Intrinsics.areEqual(this.sum, faceCluster.sum) && Intrinsics.areEqual(this.members, faceCluster.members) && Intrinsics.areEqual(this.paths, faceCluster.paths) && Intrinsics.areEqual(this.prototypes, faceCluster.prototypes);
    }

    @Override
    public final int hashCode() {
        return this.prototypes.hashCode() + ((this.paths.hashCode() + ((this.members.hashCode() + ((Arrays.hashCode(this.sum) + (((this.id.hashCode() * 31) + Boolean.hashCode(this.protectedIdentity)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        String clusterId = this.id;
        boolean isProtected = this.protectedIdentity;
        String sumText = Arrays.toString(this.sum);
        List<StoredPersonFace> memberList = this.members;
        Set<String> pathSet = this.paths;
        List<StoredPersonFace> prototypeList = this.prototypes;
        StringBuilder builder = new StringBuilder("Cluster(id=");
        builder.append(clusterId);
        builder.append(", protectedIdentity=");
        builder.append(isProtected);
        builder.append(", sum=");
        builder.append(sumText);
        builder.append(", members=");
        builder.append(memberList);
        builder.append(", paths=");
        builder.append(pathSet);
        builder.append(", prototypes=");
        builder.append(prototypeList);
        builder.append(")");
        return builder.toString();
    }
}
