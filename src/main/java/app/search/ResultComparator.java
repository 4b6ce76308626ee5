/*
 * One Comparator class covers many sort orders, chosen per instance by an integer kind and read
 * from maps, faces, clusters, signals, members, options, directory scopes or pairs. Kind 9 reads
 * the target as the face list to count neighbours in, and kind 17 reads it as the records that
 * integer indices point into. Field tie-breaks use Kotlin compareValues, which puts null before
 * any value, and the elements must be of the type the chosen case casts to.
 */
package app.search;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import search.Mapper;

/** Comparator whose ordering is selected by {@link #kind}; most kinds add a tie-breaker to {@link #target}. */
public final class ResultComparator implements Comparator {
    /**
     * Values 0 to 23 have their own case; every other value, negatives included, falls to the
     * default pair ordering.
     */
    public final int kind;
    /**
     * Its type depends on kind: a Mapper for most, a PhotoComparator for 2 and 11, another
     * ResultComparator for 7, 14 and 20, the face list for 9, the record list for 17 and a
     * PairComparator otherwise.
     */
    public final Object target;

    /**
     * Nothing checks kind against target here; a mismatch shows up as a ClassCastException on the
     * first compare.
     */
    public ResultComparator(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /** Orders indices into {@code records} by each record's timestamp. */
    public ResultComparator(PhotoGrouper grouper, ArrayList records) {
        // Fixed to 17 so compare reads left and right as Number indices into records; the grouper
        // argument is not kept.
        this.kind = 17;
        this.target = records;
    }

    @Override
    public final int compare(Object left, Object right) {
        int compare;
        switch (this.kind) {
            case 0:
                // On a tie, modifiedAt is handed to compareValues right before left. A missing or
                // non-numeric value counts as 0.
                compare = ((Mapper) this.target).compare(left, right);
                if (compare == 0) {
                    Map map = (Map) left;
                    Map map2 = (Map) right;
                    Object rightValue = map2.get("modifiedAt");
                    Number number = rightValue instanceof Number ? (Number) rightValue : null;
                    // Only Number values count, so a String such as "5" under modifiedAt is
                    // treated as 0, like a missing key.
                    Long rightModified = number != null ? Long.valueOf(number.longValue()) : 0L;
                    Object leftValue = map.get("modifiedAt");
                    Number number2 = leftValue instanceof Number ? (Number) leftValue : null;
                    Long leftModified = number2 != null ? Long.valueOf(number2.longValue()) : 0L;
                    // Example: left modifiedAt 200 and right 100 gives compareValues(100, 200) <
                    // 0, so left sorts first and newer entries lead.
                    compare = ComparisonsKt.compareValues(rightModified, leftModified);
                }
                return compare;
            case 1:
                compare = ((Mapper) this.target).compare(left, right);
                // Ties fall back to ascending face id; kinds 3, 4, 5, 6, 10 and 12 use this same
                // tie-break with their own Mapper target.
                return compare == 0 ? ComparisonsKt.compareValues(Long.valueOf(((StoredPersonFace) left).id), Long.valueOf(((StoredPersonFace) right).id)) : compare;
            case 2:
                compare = ((PhotoComparator) this.target).compare(left, right);
                // Ties fall back to ascending qualityScore, as in kind 11; Double comparison
                // places NaN after every number.
                return compare == 0 ? ComparisonsKt.compareValues(Double.valueOf(((StoredPersonFace) left).qualityScore), Double.valueOf(((StoredPersonFace) right).qualityScore)) : compare;
            case 3:
                compare = ((Mapper) this.target).compare(left, right);
                return compare == 0 ? ComparisonsKt.compareValues(Long.valueOf(((StoredPersonFace) left).id), Long.valueOf(((StoredPersonFace) right).id)) : compare;
            case 4:
                compare = ((Mapper) this.target).compare(left, right);
                return compare == 0 ? ComparisonsKt.compareValues(Long.valueOf(((StoredPersonFace) left).id), Long.valueOf(((StoredPersonFace) right).id)) : compare;
            case 5:
                compare = ((Mapper) this.target).compare(left, right);
                return compare == 0 ? ComparisonsKt.compareValues(Long.valueOf(((StoredPersonFace) left).id), Long.valueOf(((StoredPersonFace) right).id)) : compare;
            case 6:
                compare = ((Mapper) this.target).compare(left, right);
                return compare == 0 ? ComparisonsKt.compareValues(Long.valueOf(((StoredPersonFace) left).id), Long.valueOf(((StoredPersonFace) right).id)) : compare;
            case 7:
                // Delegating to another ResultComparator lets kinds be stacked, with ascending id
                // as the final tie-break.
                compare = ((ResultComparator) this.target).compare(left, right);
                return compare == 0 ? ComparisonsKt.compareValues(Long.valueOf(((StoredPersonFace) left).id), Long.valueOf(((StoredPersonFace) right).id)) : compare;
            case 8:
                compare = ((Mapper) this.target).compare(left, right);
                // Operands are swapped, so ties order by descending qualityScore: 0.9 sorts before
                // 0.4.
                return compare == 0 ? ComparisonsKt.compareValues(Double.valueOf(((StoredPersonFace) right).qualityScore), Double.valueOf(((StoredPersonFace) left).qualityScore)) : compare;
            case 9:
                // Orders faces by how many other faces in the list are similar to them.
                StoredPersonFace face = (StoredPersonFace) left;
                // Both sides are scanned against the whole list on every compare, so sorting n
                // faces runs on the order of n squared log n similarity checks.
                Iterable iterable = (Iterable) (List) this.target;
                boolean isCollection = iterable instanceof Collection;
                int count = 0;
                // An empty collection skips the scan; a non-collection iterable is always walked.
                if (!isCollection || !((Collection) iterable).isEmpty()) {
                    Iterator it = iterable.iterator();
                    while (it.hasNext()) {
                        StoredPersonFace otherFace = (StoredPersonFace) it.next();
                        // A face is never counted against one with its own id, and 0.68 is an
                        // inclusive cutoff.
                        if (otherFace.id != face.id && FaceClustering.similarity(face.embedding, otherFace.embedding) >= 0.68f) {
                            count++;
                            // The count turns negative only by wrapping past Integer.MAX_VALUE,
                            // which raises an overflow error.
                            if (count < 0) {
                                CollectionsKt.throwCountOverflow();
                                throw null;
                            }
                        }
                    }
                }
                StoredPersonFace rightFace = (StoredPersonFace) right;
                int otherCount = 0;
                if (!isCollection || !((Collection) iterable).isEmpty()) {
                    Iterator it = iterable.iterator();
                    while (it.hasNext()) {
                        StoredPersonFace otherFace = (StoredPersonFace) it.next();
                        if (otherFace.id != rightFace.id && FaceClustering.similarity(rightFace.embedding, otherFace.embedding) >= 0.68f) {
                            otherCount++;
                            if (otherCount < 0) {
                                CollectionsKt.throwCountOverflow();
                                throw null;
                            }
                        }
                    }
                }
                // Ascending: a face with 1 similar neighbour sorts before one with 3, since
                // compareValues(1, 3) < 0.
                return ComparisonsKt.compareValues(Integer.valueOf(count), Integer.valueOf(otherCount));
            case 10:
                compare = ((Mapper) this.target).compare(left, right);
                return compare == 0 ? ComparisonsKt.compareValues(Long.valueOf(((StoredPersonFace) left).id), Long.valueOf(((StoredPersonFace) right).id)) : compare;
            case 11:
                compare = ((PhotoComparator) this.target).compare(left, right);
                return compare == 0 ? ComparisonsKt.compareValues(Double.valueOf(((StoredPersonFace) left).qualityScore), Double.valueOf(((StoredPersonFace) right).qualityScore)) : compare;
            case 12:
                compare = ((Mapper) this.target).compare(left, right);
                return compare == 0 ? ComparisonsKt.compareValues(Long.valueOf(((StoredPersonFace) left).id), Long.valueOf(((StoredPersonFace) right).id)) : compare;
            case 13:
                compare = ((Mapper) this.target).compare(left, right);
                // Ties order clusters by ascending member count.
                return compare == 0 ? ComparisonsKt.compareValues(Integer.valueOf(((FaceCluster) left).members.size()), Integer.valueOf(((FaceCluster) right).members.size())) : compare;
            case 14:
                compare = ((ResultComparator) this.target).compare(left, right);
                // Right is passed first, so ties order by descending averageQuality.
                return compare == 0 ? ComparisonsKt.compareValues(Double.valueOf(((FaceCluster) right).averageQuality()), Double.valueOf(((FaceCluster) left).averageQuality())) : compare;
            case 15:
                compare = ((Mapper) this.target).compare(left, right);
                // Ties order by path, ascending and case-sensitive, null first; kind 16 does the
                // same for RankedBestShot.
                return compare == 0 ? ComparisonsKt.compareValues(((BestShotSignal) left).path, ((BestShotSignal) right).path) : compare;
            case 16:
                compare = ((Mapper) this.target).compare(left, right);
                return compare == 0 ? ComparisonsKt.compareValues(((RankedBestShot) left).path, ((RankedBestShot) right).path) : compare;
            case 17:
                ArrayList records = (ArrayList) this.target;
                // Each index must lie within records, or get throws; timestamps compare ascending.
                return ComparisonsKt.compareValues(PhotoGrouper.timestampOf((SimilarityPhotoRecord) records.get(((Number) left).intValue())), PhotoGrouper.timestampOf((SimilarityPhotoRecord) records.get(((Number) right).intValue())));
            case 18:
                compare = ((Mapper) this.target).compare(left, right);
                if (compare == 0) {
                    Map map3 = (Map) left;
                    Map map4 = (Map) right;
                    Object rightCount = map4.get("count");
                    Number number3 = rightCount instanceof Number ? (Number) rightCount : null;
                    Integer rightValue = number3 != null ? Integer.valueOf(number3.intValue()) : 0;
                    Object leftCount = map3.get("count");
                    Number number4 = leftCount instanceof Number ? (Number) leftCount : null;
                    Integer leftValue = number4 != null ? Integer.valueOf(number4.intValue()) : 0;
                    // Example: counts 5 on left and 3 on right give compareValues(3, 5) < 0, so
                    // the larger count leads; kind 21 repeats this rule.
                    compare = ComparisonsKt.compareValues(rightValue, leftValue);
                }
                return compare;
            case 19:
                compare = ((Mapper) this.target).compare(left, right);
                if (compare != 0) {
                    return compare;
                }
                // Locale.ROOT keeps lowercasing independent of the device language; names
                // differing only in case return 0.
                String lowerCase = ((ScanDirectoryScope) left).name.toLowerCase(Locale.ROOT);
                String lowerCase2 = ((ScanDirectoryScope) right).name.toLowerCase(Locale.ROOT);
                return ComparisonsKt.compareValues(lowerCase, lowerCase2);
            case 20:
                compare = ((ResultComparator) this.target).compare(left, right);
                if (compare == 0) {
                    Map map5 = (Map) left;
                    Map map6 = (Map) right;
                    Object leftId = map5.get("id");
                    // A missing or non-String id becomes an empty string, which sorts before any
                    // non-empty id.
                    String leftText = leftId instanceof String ? (String) leftId : null;
                    if (leftText == null) {
                        leftText = "";
                    }
                    Object rightId = map6.get("id");
                    String rightText = rightId instanceof String ? (String) rightId : null;
                    if (rightText == null) {
                        rightText = "";
                    }
                    compare = ComparisonsKt.compareValues(leftText, rightText);
                }
                return compare;
            case 21:
                compare = ((Mapper) this.target).compare(left, right);
                if (compare == 0) {
                    Map map7 = (Map) left;
                    Map map8 = (Map) right;
                    Object rightCount = map8.get("count");
                    Number number5 = rightCount instanceof Number ? (Number) rightCount : null;
                    Integer rightValue = number5 != null ? Integer.valueOf(number5.intValue()) : 0;
                    Object leftCount = map7.get("count");
                    Number number6 = leftCount instanceof Number ? (Number) leftCount : null;
                    Integer leftValue = number6 != null ? Integer.valueOf(number6.intValue()) : 0;
                    compare = ComparisonsKt.compareValues(rightValue, leftValue);
                }
                return compare;
            case 22:
                compare = ((Mapper) this.target).compare(left, right);
                if (compare != 0) {
                    return compare;
                }
                // Newest first: capture time when known, otherwise modification time.
                FaceMember faceMember = (FaceMember) right;
                long rightCaptured = faceMember.capturedAt;
                // A capturedAt of 0 or less counts as unknown, so that side alone uses modifiedAt:
                // right captured 0 with modifiedAt 500 against left captured 300 puts right first.
                Long rightTime = rightCaptured > 0 ? Long.valueOf(rightCaptured) : null;
                FaceMember leftMember = (FaceMember) left;
                long leftCaptured = leftMember.capturedAt;
                Long leftTime = leftCaptured > 0 ? Long.valueOf(leftCaptured) : null;
                return ComparisonsKt.compareValues(rightTime == null ? Long.valueOf(faceMember.modifiedAt) : rightTime, leftTime == null ? Long.valueOf(leftMember.modifiedAt) : leftTime);
            case 23:
                compare = ((Mapper) this.target).compare(left, right);
                // Right is passed first, so ties order options by descending qualityScore.
                return compare == 0 ? ComparisonsKt.compareValues(Double.valueOf(((FaceOption) right).qualityScore), Double.valueOf(((FaceOption) left).qualityScore)) : compare;
            default:
                // Any unlisted kind lands here; ties compare each Pair's first component
                // ascending, which must be Comparable.
                compare = ((PairComparator) this.target).compare(left, right);
                return compare == 0 ? ComparisonsKt.compareValues((Comparable) ((Pair) left).getFirst(), (Comparable) ((Pair) right).getFirst()) : compare;
        }
    }
}
