/*
 * Implements a single raw Comparator whose kind, fixed at construction, picks one ordering over
 * one of several unrelated element types: map entries, zip entries, points, string-keyed maps, and
 * various face, cluster, tag and best-shot records. compare casts both arguments to the type its
 * branch expects and hands one field from each to Kotlin's compareValues, which places null before
 * any non-null value and otherwise uses natural ordering. Putting the second argument first gives
 * a descending sort by that field, and putting the first argument first gives an ascending one. A
 * comparator built with one kind must only receive elements of that kind's type, or the casts
 * throw ClassCastException.
 */
package search;

import android.graphics.PointF;

import app.search.*;

import kotlin.comparisons.ComparisonsKt;
import com.google.mlkit.vision.label.ImageLabel;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;

import kotlin.text.StringsKt;

public final class Mapper implements Comparator {
    // Selects which comparison this instance performs
    public final int kind;

    /**
     * No range check is made, so any kind outside 0–28, negative values included, reaches the
     * default branch and expects FaceOption elements.
     */
    public Mapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object object, Object anObject) {
        // Most cases pass the second argument to compareValues first, the reverse of this method's order.
        // Cases 0, 1, 2, 16, 19, 20 and 25 pass object first instead. Changing either order flips
        // the resulting sort.
        switch (kind) {
            case 0: {
                // Entries must hold Integer keys and sort by key ascending, with a null key ahead
                // of all others.
                final Map.Entry entry = (Map.Entry)object;
                return ComparisonsKt.compareValues((Integer)entry.getKey(), (Integer)((Map.Entry)anObject).getKey());
            }
            case 1: {
                final Map.Entry entry2 = (Map.Entry)object;
                return ComparisonsKt.compareValues((Integer)entry2.getKey(), (Integer)((Map.Entry)anObject).getKey());
            }
            case 2: {
                // Ascending by name using String ordering, which is case-sensitive: uppercase
                // ASCII sorts before lowercase, so "Z.txt" comes before "a.txt".
                return ComparisonsKt.compareValues(((ZipEntry)object).getName(), ((ZipEntry)anObject).getName());
            }
            case 3: {
                // Descending by score: with a.score 0.9 as object and b.score 0.4 as anObject,
                // compareValues(0.4, 0.9) is negative, so a sorts before b.
                final VisualConceptMatch scoredTag = (VisualConceptMatch)anObject;
                final VisualConceptMatch scoredTag2 = (VisualConceptMatch)object;
                return ComparisonsKt.compareValues(scoredTag.score, scoredTag2.score);
            }
            case 4: {
                // The highest-confidence labels come first.
                final ImageLabel imageLabel = (ImageLabel)anObject;
                final ImageLabel imageLabel2 = (ImageLabel)object;
                return ComparisonsKt.compareValues(imageLabel.getConfidence(), imageLabel2.getConfidence());
            }
            case 5: {
                // A missing or non-numeric expiresAt counts as 0, so such maps land after every
                // map with a positive expiry in this descending order, and longValue truncates any
                // fractional value.
                final Long zero = 0L;
                final Object value = ((Map)anObject).get("expiresAt");
                final Number number = value instanceof Number ? (Number)value : null;
                final Long first = number != null ? Long.valueOf(number.longValue()) : zero;
                final Object value2 = ((Map)object).get("expiresAt");
                final Number number2 = value2 instanceof Number ? (Number)value2 : null;
                return ComparisonsKt.compareValues(first, number2 != null ? Long.valueOf(number2.longValue()) : zero);
            }
            case 6: {
                final float score = ((VisualConceptMatch)anObject).score;
                final float score2 = ((VisualConceptMatch)object).score;
                return ComparisonsKt.compareValues(score, score2);
            }
            case 7: {
                // Kinds 7–11, 13, 14 and 21 all share this descending order by qualityScore and
                // differ only in the kind value a caller passes.
                return ComparisonsKt.compareValues(((StoredPersonFace)anObject).qualityScore, ((StoredPersonFace)object).qualityScore);
            }
            case 8: {
                return ComparisonsKt.compareValues(((StoredPersonFace)anObject).qualityScore, ((StoredPersonFace)object).qualityScore);
            }
            case 9: {
                return ComparisonsKt.compareValues(((StoredPersonFace)anObject).qualityScore, ((StoredPersonFace)object).qualityScore);
            }
            case 10: {
                return ComparisonsKt.compareValues(((StoredPersonFace)anObject).qualityScore, ((StoredPersonFace)object).qualityScore);
            }
            case 11: {
                return ComparisonsKt.compareValues(((StoredPersonFace)anObject).qualityScore, ((StoredPersonFace)object).qualityScore);
            }
            case 12: {
                // Descending by assignmentLocked; if that field is a Boolean, true sorts before
                // false, because Boolean orders false below true.
                final StoredPersonFace storedPersonFace = (StoredPersonFace)anObject;
                final StoredPersonFace storedPersonFace2 = (StoredPersonFace)object;
                return ComparisonsKt.compareValues(storedPersonFace.assignmentLocked, storedPersonFace2.assignmentLocked);
            }
            case 13: {
                return ComparisonsKt.compareValues(((StoredPersonFace)anObject).qualityScore, ((StoredPersonFace)object).qualityScore);
            }
            case 14: {
                return ComparisonsKt.compareValues(((StoredPersonFace)anObject).qualityScore, ((StoredPersonFace)object).qualityScore);
            }
            case 15: {
                final ClusterMatch clusterMatch = (ClusterMatch)anObject;
                final ClusterMatch clusterMatch2 = (ClusterMatch)object;
                return ComparisonsKt.compareValues(clusterMatch.score, clusterMatch2.score);
            }
            case 16: {
                // Ascending by protectedIdentity, the opposite direction from the neighbouring
                // score-based cluster cases.
                final FaceCluster faceCluster = (FaceCluster)object;
                final FaceCluster faceCluster2 = (FaceCluster)anObject;
                return ComparisonsKt.compareValues(faceCluster.protectedIdentity, faceCluster2.protectedIdentity);
            }
            case 17: {
                final ClusterPairMatch clusterPairMatch = (ClusterPairMatch)anObject;
                final ClusterPairMatch clusterPairMatch2 = (ClusterPairMatch)object;
                return ComparisonsKt.compareValues(clusterPairMatch.score, clusterPairMatch2.score);
            }
            case 18: {
                final FaceCandidate faceCandidate = (FaceCandidate)anObject;
                final FaceCandidate faceCandidate2 = (FaceCandidate)object;
                return ComparisonsKt.compareValues(faceCandidate.quality, faceCandidate2.quality);
            }
            case 19: {
                // Ascending by x, so points are ordered by increasing x; kind 20 is identical.
                return ComparisonsKt.compareValues(((PointF)object).x, ((PointF)anObject).x);
            }
            case 20: {
                return ComparisonsKt.compareValues(((PointF)object).x, ((PointF)anObject).x);
            }
            case 21: {
                return ComparisonsKt.compareValues(((StoredPersonFace)anObject).qualityScore, ((StoredPersonFace)object).qualityScore);
            }
            case 22: {
                // Larger resolutionPixels sort first.
                final BestShotSignal bestShotSignal = (BestShotSignal)anObject;
                final BestShotSignal bestShotSignal2 = (BestShotSignal)object;
                return ComparisonsKt.compareValues(bestShotSignal.resolutionPixels, bestShotSignal2.resolutionPixels);
            }
            case 23: {
                return ComparisonsKt.compareValues(((RankedBestShot)anObject).score, ((RankedBestShot)object).score);
            }
            case 24: {
                // Same scheme as kind 5, applied to reclaimableBytes: the largest reclaimable size
                // comes first, and a missing or non-numeric value is treated as 0.
                final Long zero = 0L;
                final Object value = ((Map)anObject).get("reclaimableBytes");
                final Number number = value instanceof Number ? (Number)value : null;
                final Long first = number != null ? Long.valueOf(number.longValue()) : zero;
                final Object value2 = ((Map)object).get("reclaimableBytes");
                final Number number2 = value2 instanceof Number ? (Number)value2 : null;
                return ComparisonsKt.compareValues(first, number2 != null ? Long.valueOf(number2.longValue()) : zero);
            }
            case 25: {
                final ScanDirectoryScope scanDirectoryScope = (ScanDirectoryScope)object;
                final ScanDirectoryScope scanDirectoryScope2 = (ScanDirectoryScope)anObject;
                // Locale.ROOT keeps lowercasing independent of the device locale, so a Turkish
                // locale cannot map "I" to a dotless i and reorder names; the result is a
                // case-insensitive ascending order.
                final Locale root = Locale.ROOT;
                final String lowerCase = scanDirectoryScope.storageName.toLowerCase(root);
                final String lowerCase2 = scanDirectoryScope2.storageName.toLowerCase(root);
                return ComparisonsKt.compareValues(lowerCase, lowerCase2);
            }
            case 26: {
                // Each entry value must be a non-null Number, or the cast or the floatValue call
                // throws; entries sort by that value descending.
                final Map.Entry entry3 = (Map.Entry)anObject;
                final Map.Entry entry4 = (Map.Entry)object;
                return ComparisonsKt.compareValues(((Number)entry3.getValue()).floatValue(), ((Number)entry4.getValue()).floatValue());
            }
            case 27: {
                // Entries with a non-blank name sort first
                final Integer zero = 0;
                final Integer one = 1;
                // A missing or non-String name counts as blank, so such maps rank with the
                // blank-named ones after all named entries.
                final Object value = ((Map)anObject).get("name");
                final String name = value instanceof String ? (String)value : null;
                final Integer first = !StringsKt.isBlank(name == null ? "" : name) ? one : zero;
                final Object value2 = ((Map)object).get("name");
                final String name2 = value2 instanceof String ? (String)value2 : null;
                return ComparisonsKt.compareValues(first, !StringsKt.isBlank(name2 != null ? name2 : "") ? one : zero);
            }
            case 28: {
                // Descending by quality.
                return ComparisonsKt.compareValues(((FaceMember)anObject).quality, ((FaceMember)object).quality);
            }
            default: {
                // Descending by matchScore.
                return ComparisonsKt.compareValues(((FaceOption)anObject).matchScore, ((FaceOption)object).matchScore);
            }
        }
    }
}
