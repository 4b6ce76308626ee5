/*
 * Finds groups of duplicate and similar photos among indexed image files and picks a best shot in
 * each group. load reads every image row and its cached analyses from the database, computes
 * missing perceptual fingerprints from downsampled bitmaps, saves them in batches and passes the
 * usable records to groupPhotos. groupPhotos gathers candidate pairs from shared perceptual-hash
 * bands and nearby capture times, links matching pairs with union-find, scores members of
 * non-identical clusters with face and sharpness analysis, and turns each cluster into a map
 * through buildGroup. Results are cached in volatile fields and reported through progress
 * callbacks, and cancellation is polled through the thread's interrupt flag.
 */
package app.search;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;
import com.google.android.gms.tasks.Tasks;
import kotlin.collections.CollectionsKt;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;

import exif.ExifReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.ranges.IntRange;
import search.Mapper;

/**
 * Holds the last grouping result and a lazily created face analyzer; close releases only the
 * analyzer. The cached fields are volatile, so a result stored by one thread's load is visible to
 * another thread calling load without force.
 */
public final class PhotoGrouper implements AutoCloseable {
    /**
     * Shared holder from which buildGroup gets the date format for date-based titles; buildGroup
     * casts what get returns to SimpleDateFormat and falls back to a generic title when it is
     * null.
     */
    public static final FactoryThreadLocal dateFormatHolder;
    /**
     * Last grouping result, one map per group as built by buildGroup. Only load sets it, and only
     * when the generation did not change during the run; load without force returns it without any
     * reanalysis.
     */
    public volatile List<Map<String, Object>> cachedGroups;
    /**
     * Final progress of the run that produced cachedGroups; if it is null while cachedGroups is
     * set, load rebuilds a completed progress from the groups' count entries.
     */
    public volatile PhotoOrganizationProgress cachedIndex;
    /**
     * Created on first need during ranking and reused across runs; close releases it and sets it
     * to null, so the next ranking creates a fresh one.
     */
    public FaceQualityAnalyzer qualityAnalyzer;
    /**
     * Source of image rows and cached analyses, and the place where new fingerprints, best-shot
     * records and content hashes are written.
     */
    public final FileIndexDatabase database;
    /**
     * Run marker: load takes a snapshot before reading and caches its result only if the value is
     * unchanged at the end, so a run that overlapped an advance of this counter does not overwrite
     * the cache with stale groups.
     */
    public final AtomicLong generation = new AtomicLong();

    static {
        ChineseDateFormatSupplier factory = new ChineseDateFormatSupplier();
        dateFormatHolder = new FactoryThreadLocal(factory);
    }

    /**
     * Keeps the database only; no analysis happens until load is called.
     */
    public PhotoGrouper(FileIndexDatabase database) {
        this.database = database;
    }

    /**
     * Effective time of a photo in milliseconds: the capture time when it is present and positive,
     * otherwise the file modification time. A null capturedAt or a capturedAt of 0 with modifiedAt
     * 1700 both yield 1700. The ORDER BY in load's query uses the same rule.
     */
    public static long timestampOf(SimilarityPhotoRecord photo) {
        Long cap = photo.capturedAt;
        Long valid = (cap != null && cap > 0) ? cap : null;
        return valid != null ? valid : photo.modifiedAt;
    }

    /**
     * Turns one cluster of photos into the map returned to callers: id, title, kind, count, cover,
     * reclaimable bytes, ranked members with trash suggestions and a recommendation text.
     * fileHashes maps path to content hash and drives the exact-copy test. The list must be
     * non-empty, because the first element is taken from it and from the ranked photos. Checked
     * exceptions, such as a missing SHA-256 provider, are rethrown unchecked.
     */
    public static LinkedHashMap buildGroup(List list, LinkedHashMap fileHashes) {
        try {
            // True only when every member has the same non-blank content hash; this overrides both
            // the burst test and the score-based ranking below.
            boolean sameContent = isSameContent(list, fileHashes);
            ArrayList timeStamps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
            for (SimilarityPhotoRecord p : (Iterable<SimilarityPhotoRecord>) list) {
                timeStamps.add(Long.valueOf(timestampOf(p)));
            }
            // Non-positive timestamps are dropped, because neither capture nor modification time
            // is usable for them.
            ArrayList validTimeStamps = new ArrayList<>();
            for (Object timeObj : timeStamps) {
                if (((Number) timeObj).longValue() > 0L) {
                    validTimeStamps.add(timeObj);
                }
            }
            boolean isSeries = false;
            // A burst needs at least three photos, all with usable times, spanning at most 20
            // seconds. Times 1000, 9000 and 21000 ms span 20000 ms and qualify; a pair never does,
            // whatever its times.
            if (list.size() >= 3 && validTimeStamps.size() == list.size()) {
                Iterator maxIt = validTimeStamps.iterator();
                Comparable maxValue = null;
                if (maxIt.hasNext()) {
                    maxValue = (Comparable) maxIt.next();
                    while (maxIt.hasNext()) {
                        Comparable compObj = (Comparable) maxIt.next();
                        if (maxValue.compareTo(compObj) < 0) {
                            maxValue = compObj;
                        }
                    }
                }
                long maxTime = ((Number) maxValue).longValue();
                Comparable minValue = CollectionsKt.minOrThrow((Iterable<Comparable>) validTimeStamps);
                isSeries = maxTime - ((Number) minValue).longValue() <= 20000L;
            }
            // Kind precedence: exact copies first, then bursts, otherwise similar.
            String kind = sameContent ? "exact" : (isSeries ? "burst" : "similar");
            long defaultHash = ((SimilarityPhotoRecord) CollectionsKt.first(list)).analysis.perceptualHash;
            // True when every photo is within 8 bits of the first photo's perceptual hash
            boolean visuallyClose = true;
            for (SimilarityPhotoRecord p : (Iterable<SimilarityPhotoRecord>) list) {
                if (Long.bitCount(p.analysis.perceptualHash ^ defaultHash) > 8) {
                    visuallyClose = false;
                    break;
                }
            }
            // Builds one signal per photo and fills missing best-shot data with neutral values.
            // Sharpness falls back to the fingerprint sharpness divided by 0.12 and clamped to
            // 0..1, so 0.06 gives 0.5. Face detection counts as failed, and eye and face sharpness
            // use -1 for unknown.
            ArrayList bestShotSignals = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
            for (SimilarityPhotoRecord p : (Iterable<SimilarityPhotoRecord>) list) {
                PhotoAnalysisRecord fingerprint = p.analysis;
                PhotoBestShotAnalysisRecord bestShot = p.bestShotAnalysis;
                String path = p.path;
                double exposure = fingerprint.exposure;
                long pixels = (long) fingerprint.width * fingerprint.height;
                double rawSharp = bestShot != null ? bestShot.technicalSharpness
                        : RangesKt.coerceIn(fingerprint.sharpness / 0.12, 0.0d, 1.0);
                boolean faceSucceeded = bestShot != null ? bestShot.faceDetectionSucceeded : false;
                int faceCount = bestShot != null ? bestShot.faceCount : 0;
                int evalEyes = bestShot != null ? bestShot.evaluatedEyeCount : 0;
                double eyes = bestShot != null ? bestShot.minimumEyeOpenProbability : -1.0;
                double faceSharp = bestShot != null ? bestShot.faceSharpness : -1.0;
                bestShotSignals.add(new BestShotSignal(path, exposure, pixels, rawSharp, faceSucceeded, faceCount,
                        evalEyes, eyes, faceSharp));
            }
            // Head-count penalties below apply only when the group is a burst or every member lies
            // within 8 hash bits of the first photo; other groups are not compared by number of
            // faces.
            boolean comparePeopleCount = isSeries || visuallyClose;
            BestShotDecision decision;
            // Reached only for an empty list, which yields no recommendation and an empty ranking.
            if (bestShotSignals.isEmpty()) {
                decision = new BestShotDecision(null, "没有可比较的照片", CollectionsKt.emptyList());
            } else if (sameContent) {
                Iterable sorted = CollectionsKt.sortedWith(bestShotSignals,
                        new ResultComparator(new Mapper(22), 15));
                ArrayList ranked = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sorted, 10));
                for (BestShotSignal b : (Iterable<BestShotSignal>) sorted) {
                    ranked.add(new RankedBestShot(b.path, 1.0, false));
                }
                String recommendedPath = ((RankedBestShot) CollectionsKt.first(ranked)).path;
                decision = new BestShotDecision(recommendedPath, "照片内容完全相同", ranked);
            } else {
                // Face statistics are taken only over photos whose face detection ran
                // successfully.
                ArrayList faces = new ArrayList<>();
                for (Object o : bestShotSignals) {
                    if (((BestShotSignal) o).faceDetectionSucceeded) {
                        faces.add(o);
                    }
                }
                boolean hasFaces = false;
                for (Object o : faces) {
                    if (((BestShotSignal) o).faceCount > 0) {
                        hasFaces = true;
                        break;
                    }
                }
                Iterator countIt = faces.iterator();
                Integer maxFaceValue = null;
                if (countIt.hasNext()) {
                    maxFaceValue = ((BestShotSignal) countIt.next()).faceCount;
                    while (countIt.hasNext()) {
                        Integer next = ((BestShotSignal) countIt.next()).faceCount;
                        if (maxFaceValue.compareTo(next) < 0) {
                            maxFaceValue = next;
                        }
                    }
                }
                // Largest head count among successfully analyzed photos, or 0 when none succeeded;
                // the missing-person penalty measures against it.
                int maxFaces = maxFaceValue != null ? maxFaceValue : 0;
                // True when at least one photo has an eye reading of 0.65 or more. Only then are
                // low readings in other photos treated as closed eyes.
                boolean hasValidMetric = false;
                for (Object o : faces) {
                    BestShotSignal signal = (BestShotSignal) o;
                    if (signal.evaluatedEyeCount > 0 && signal.minimumEyeOpenProbability >= 0.65) {
                        hasValidMetric = true;
                        break;
                    }
                }
                // Any photo without successful face detection, including one with no best-shot
                // record, blocks a recommendation below.
                boolean hasNoFace = false;
                for (Object o : bestShotSignals) {
                    if (!((BestShotSignal) o).faceDetectionSucceeded) {
                        hasNoFace = true;
                        break;
                    }
                }
                ArrayList rankedList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(bestShotSignals, 10));
                for (Object o : bestShotSignals) {
                    BestShotSignal b = (BestShotSignal) o;
                    long pixels = b.resolutionPixels;
                    double exposure = b.exposure;
                    int faceCount = b.faceCount;
                    int evaluatedEyes = b.evaluatedEyeCount;
                    if (pixels < 1L) {
                        pixels = 1L;
                    }
                    // Resolution is scaled by logarithm so that 12 megapixels reaches 1.0, and 3
                    // megapixels gives about 14.91 / 16.30 = 0.915. Pixels are floored at 1 first,
                    // so the logarithm is never taken of zero.
                    double resolution = RangesKt.coerceIn(Math.log(pixels) / Math.log(1.2E07), 0.0d, 1.0);
                    double sharpness = RangesKt.coerceIn(b.technicalSharpness, 0.0d, 1.0) * 0.5;
                    // Base score weights sharpness 0.5, exposure 0.3 and resolution 0.2. For
                    // sharpness 0.8, exposure 0.6 and 12 megapixels: 0.4 + 0.18 + 0.2 = 0.78.
                    double technical = RangesKt.coerceIn(resolution * 0.2 + (RangesKt.coerceIn(exposure, 0.0d, 1.0) * 0.3 + sharpness), 0.0d, 1.0);
                    // Closed eyes are flagged only when another photo proves eyes can read as
                    // open, this photo has evaluated eyes, and its worst eye is below 0.35.
                    boolean faceClosed = hasValidMetric && evaluatedEyes > 0 && b.minimumEyeOpenProbability < 0.35;
                    // With faces, the score blends eyes at 0.2, face sharpness at 0.35 and the
                    // base at 0.45. Continuing the example with face sharpness 0.7 and eyes 0.9
                    // gives 0.18 + 0.245 + 0.351 = 0.776. Unknown face sharpness reuses the base
                    // score; unknown eyes get 0.45 if other photos were measured and 0.58 if none
                    // were.
                    if (faceCount > 0) {
                        double faceSharp = b.faceSharpness >= 0.0 ? b.faceSharpness : technical;
                        double eye;
                        if (evaluatedEyes > 0) {
                            eye = RangesKt.coerceIn(b.minimumEyeOpenProbability, 0.0d, 1.0);
                        } else {
                            eye = hasValidMetric ? 0.45 : 0.58;
                        }
                        technical = eye * 0.2 + (0.35 * faceSharp + technical * 0.45);
                    }
                    // Closed eyes cost 0.48, applied before the final clamp to 0..1.
                    if (faceClosed) {
                        technical -= 0.48;
                    }
                    // Each missing face relative to the group's maximum costs 0.18; with a maximum
                    // of 3, a photo showing 1 face loses 0.36.
                    if (hasFaces && comparePeopleCount && faceCount < maxFaces) {
                        technical -= (maxFaces - faceCount) * 0.18;
                    }
                    rankedList.add(new RankedBestShot(b.path, RangesKt.coerceIn(technical, 0.0d, 1.0), faceClosed));
                }
                List ranked2 = CollectionsKt.sortedWith(rankedList, new ResultComparator(new Mapper(23), 16));
                // A recommendation needs at least two ranked photos and successful face detection
                // on all of them; otherwise no path is chosen.
                if (ranked2.size() != 1 && !hasNoFace) {
                    RankedBestShot top = (RankedBestShot) ranked2.get(0);
                    RankedBestShot second = (RankedBestShot) ranked2.get(1);
                    double diff = top.score - second.score;
                    boolean eyeDifference = !top.rejectedForClosedEyes && second.rejectedForClosedEyes;
                    // The top photo wins clearly when only the runner-up has closed eyes, or when
                    // it leads by 0.075 with faces present or by 0.1 without. Scores 0.80 and 0.72
                    // differ by 0.08: that is a win with faces, but without faces it is a tie and
                    // the choice is left to the user.
                    boolean hasClearWin = eyeDifference || diff >= (hasFaces ? 0.075 : 0.1);
                    String path = top.path;
                    if (!hasClearWin) {
                        path = null;
                    }
                    // The reason text follows the branch taken: a tie, a win on eyes, a face-aware
                    // win, or a win on technical quality alone.
                    String reason = path == null ? "照片质量接近，请自行选择"
                            : eyeDifference ? "人物眼睛状态和主体清晰度更好"
                            : hasFaces ? "人物状态、主体清晰度和曝光综合更好"
                            : "主体清晰度、曝光和分辨率综合更好";
                    decision = new BestShotDecision(path, reason, ranked2);
                } else {
                    decision = new BestShotDecision(null, "分析证据不足，请自行选择", ranked2);
                }
            }
            // Members are reordered to follow the ranking; a ranked path that is missing from the
            // list is skipped.
            int pathCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(list, 10));
            LinkedHashMap pathMap = new LinkedHashMap<>(pathCapacity < 16 ? 16 : pathCapacity);
            for (Object o : list) {
                pathMap.put(((SimilarityPhotoRecord) o).path, o);
            }
            Iterable rankedShots = (Iterable) decision.ranked;
            ArrayList orderedPhotos = new ArrayList<>();
            for (RankedBestShot ranked : (Iterable<RankedBestShot>) rankedShots) {
                SimilarityPhotoRecord photo = (SimilarityPhotoRecord) pathMap.get(ranked.path);
                if (photo != null) {
                    orderedPhotos.add(photo);
                }
            }
            int scoreCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(rankedShots, 10));
            LinkedHashMap scoreMap = new LinkedHashMap<>(scoreCapacity < 16 ? 16 : scoreCapacity);
            for (RankedBestShot ranked : (Iterable<RankedBestShot>) rankedShots) {
                scoreMap.put(ranked.path, ranked.score);
            }
            // The cover is the highest-ranked photo, which is also the recommended one whenever a
            // recommendation exists.
            SimilarityPhotoRecord cover = (SimilarityPhotoRecord) CollectionsKt.first(orderedPhotos);
            String title;
            // Title precedence: exact copies, then a single shared location name, then burst, then
            // the date of the earliest usable timestamp, and finally a generic label.
            if (sameContent) {
                title = "完全相同";
            } else if (!StringsKt.isBlank(chooseTitle(orderedPhotos))) {
                title = chooseTitle(orderedPhotos);
            } else if (isSeries) {
                title = "连拍照片";
            } else if (!validTimeStamps.isEmpty()) {
                DateFormat dateFormat = (SimpleDateFormat) dateFormatHolder.get();
                if (dateFormat != null) {
                    Comparable minStamp = CollectionsKt.minOrThrow((Iterable<Comparable>) validTimeStamps);
                    long time = ((Number) minStamp).longValue();
                    title = dateFormat.format(new Date(time));
                    if (title == null) {
                        title = "相似照片";
                    }
                } else {
                    title = "相似照片";
                }
            } else {
                title = "相似照片";
            }
            ArrayList members = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(orderedPhotos, 10));
            int index = 0;
            for (Object o : orderedPhotos) {
                SimilarityPhotoRecord member = (SimilarityPhotoRecord) o;
                PhotoAnalysisRecord fingerprint = member.analysis;
                String pathValue = member.path;
                Double coverScore = (Double) scoreMap.get(cover.path);
                double coverValueScore = coverScore != null ? coverScore.doubleValue() : 0.0;
                Double qualityScore = (Double) scoreMap.get(pathValue);
                double qualityScoreValue = qualityScore != null ? qualityScore.doubleValue() : 0.0;
                String recommendedPath = decision.recommendedPath;
                boolean suggestedForTrash;
                // Only non-cover members of a group with a recommendation can be suggested for
                // trash. A member qualifies when the group is an exact copy, when it scores at
                // least 0.1 below the cover, or when its perceptual hash is within 4 bits of the
                // cover's. With no recommendation, nothing is suggested.
                if (recommendedPath != null && index > 0) {
                    suggestedForTrash = sameContent || coverValueScore - qualityScoreValue >= 0.1
                            || Long.bitCount(cover.analysis.perceptualHash ^ fingerprint.perceptualHash) <= 4;
                } else {
                    suggestedForTrash = false;
                }
                Pair[] memberFields = new Pair[12];
                memberFields[0] = new Pair("path", pathValue);
                memberFields[1] = new Pair("name", member.name);
                memberFields[2] = new Pair("size", member.size);
                memberFields[3] = new Pair("modifiedAt", member.modifiedAt);
                memberFields[4] = new Pair("capturedAt", member.capturedAt);
                memberFields[5] = new Pair("width", fingerprint.width);
                memberFields[6] = new Pair("height", fingerprint.height);
                memberFields[7] = new Pair("qualityScore", qualityScoreValue);
                memberFields[8] = new Pair("sharpness", fingerprint.sharpness);
                memberFields[9] = new Pair("exposure", fingerprint.exposure);
                memberFields[10] = new Pair("recommended", pathValue.equals(recommendedPath));
                memberFields[11] = new Pair("suggestedForTrash", suggestedForTrash);
                members.add(MapsKt.linkedMapOf(memberFields));
                index++;
            }
            // Reclaimable bytes are the summed sizes of the member maps kept by the
            // ValueSelector(15) predicate.
            Iterator trashIt = SequencesKt.filter(CollectionsKt.asSequence(members), new ValueSelector(15)).iterator();
            long reclaimableBytes = 0L;
            while (trashIt.hasNext()) {
                Object size = ((LinkedHashMap) trashIt.next()).get("size");
                reclaimableBytes += ((Number) size).longValue();
            }
            ArrayList paths = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(orderedPhotos, 10));
            for (Object o : orderedPhotos) {
                paths.add(((SimilarityPhotoRecord) o).path);
            }
            // Group id: first 8 bytes of SHA-256 over the sorted member paths
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Paths are sorted so the id does not depend on ranking order. A zero byte follows
            // each path, so splits such as "ab","c" and "a","bc" hash differently.
            for (String pathEntry : (List<String>) CollectionsKt.sorted(paths)) {
                byte[] bytes = pathEntry.getBytes(Charsets.UTF_8);
                digest.update(bytes);
                digest.update(new byte[]{0});
            }
            byte[] hashBytes = digest.digest();
            List idBytesList;
            // SHA-256 yields 32 bytes, so the first branch applies and the id is built from
            // exactly 8 bytes; the other branches handle shorter digests.
            if (8 < hashBytes.length) {
                ArrayList firstBytes = new ArrayList<>(8);
                int byteCount = 0;
                for (byte byteVal : hashBytes) {
                    firstBytes.add(Byte.valueOf(byteVal));
                    byteCount++;
                    if (byteCount == 8) {
                        break;
                    }
                }
                idBytesList = firstBytes;
            } else if (hashBytes.length == 0) {
                idBytesList = CollectionsKt.emptyList();
            } else if (hashBytes.length == 1) {
                idBytesList = CollectionsKt.listOf(hashBytes[0]);
            } else {
                ArrayList allBytes = new ArrayList<>(hashBytes.length);
                for (byte byteVal : hashBytes) {
                    allBytes.add(Byte.valueOf(byteVal));
                }
                idBytesList = allBytes;
            }
            // Each byte is turned into text by ValueSelector(16), and the pieces are joined with
            // no separator and no limit.
            String groupId = CollectionsKt.joinToString((Iterable) idBytesList, "", "", "", -1, "...", new ValueSelector(16));
            Pair[] groupFields = new Pair[8];
            groupFields[0] = new Pair("id", groupId);
            groupFields[1] = new Pair("title", title);
            groupFields[2] = new Pair("kind", kind);
            groupFields[3] = new Pair("count", orderedPhotos.size());
            groupFields[4] = new Pair("coverPath", cover.path);
            groupFields[5] = new Pair("reclaimableBytes", reclaimableBytes);
            groupFields[6] = new Pair("members", members);
            groupFields[7] = new Pair("recommendation", decision.reason);
            return MapsKt.linkedMapOf(groupFields);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decides whether every photo shares one non-blank content hash. Blank and missing hashes are
     * ignored when collecting distinct values, so "a", "a" and a missing hash give the single
     * value "a"; the second pass then compares the missing entry's null to "a" and returns false.
     * An empty list, or one with only missing hashes, returns false.
     */
    public static boolean isSameContent(List photos, LinkedHashMap contentHashes) {
        ArrayList nonBlankHashes = new ArrayList<>();
        for (SimilarityPhotoRecord p : (Iterable<SimilarityPhotoRecord>) photos) {
            String hash = (String) contentHashes.get(p.path);
            if (hash == null || StringsKt.isBlank(hash)) {
                hash = null;
            }
            if (hash != null) {
                nonBlankHashes.add(hash);
            }
        }
        Set uniqueHashes = CollectionsKt.toSet(nonBlankHashes);
        if (uniqueHashes.size() != 1) {
            return false;
        }
        for (SimilarityPhotoRecord p : (Iterable<SimilarityPhotoRecord>) photos) {
            if (!Intrinsics.areEqual(contentHashes.get(p.path), CollectionsKt.first(uniqueHashes))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the one location name shared by all photos that have one, or an empty string. Each
     * name is cut to the text after its last '·' and trimmed, and blanks are dropped. A result
     * exists only when exactly one distinct value remains: "City · Park" and "Town · Park" give
     * "Park", and adding "Beach" gives an empty string.
     */
    public static String chooseTitle(ArrayList photos) {
        ArrayList titles = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(photos, 10));
        for (Object p : photos) {
            String name = ((SimilarityPhotoRecord) p).locationDisplayName;
            int separatorIndex = StringsKt.lastIndexOf(name, '·', StringsKt.getLastIndex(name), false);
            if (separatorIndex != -1) {
                name = name.substring(separatorIndex + 1, name.length());
            }
            titles.add(StringsKt.trim(name).toString());
        }
        ArrayList filterList = new ArrayList<>();
        for (Object o : titles) {
            if (!StringsKt.isBlank((String) o)) {
                filterList.add(o);
            }
        }
        String first = (String) CollectionsKt.singleOrNull(CollectionsKt.toSet(filterList));
        return first == null ? "" : first;
    }

    /**
     * Cancellation point polled inside loops. It reads the interrupt flag without clearing it and
     * throws InterruptedException unchecked, so callers need not declare it and the flag stays set
     * for code further up the stack.
     */
    public static void throwIfCancelled() {
        try {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Photo analysis cancelled");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs the whole pipeline or replays the cache. progressSink receives stage snapshots
     * (analyzing, grouping, ranking, completed), and phaseSink is told the phase before each piece
     * of real file work. Interruption surfaces as an InterruptedException thrown unchecked from
     * the analysis loops.
     */
    public final void load(boolean force, Function1<? super PhotoOrganizationProgress, Unit> progressSink, Function1<? super String, Unit> phaseSink) throws IOException {
        // Without force, a cached result is replayed as a single progress event and nothing is
        // read from disk.
        if (!force) {
            List groups = this.cachedGroups;
            if (groups != null) {
                PhotoOrganizationProgress progress = this.cachedIndex;
                if (progress == null) {
                    int totalPhotos = 0;
                    for (Map group : (List<Map>) groups) {
                        Object obj = group.get("count");
                        Number number = obj instanceof Number ? (Number) obj : null;
                        totalPhotos += number != null ? number.intValue() : 0;
                    }
                    progress = new PhotoOrganizationProgress(
                            "completed",
                            totalPhotos,
                            0,
                            0,
                            0,
                            groups.size());
                }
                progressSink.invoke(progress);
                return;
            }
        }
        // Snapshot taken before reading, so a generation change during the run keeps this result
        // out of the cache.
        long analysisVersion = generation.get();
        ArrayList photos = new ArrayList<>();
        // Columns by index: 0-7 are file fields, 8 is the first embedding view, 9-17 the cached
        // fingerprint and 18-26 the cached best-shot record. The LEFT JOINs keep files that have
        // no analyses; their joined columns read as null. Rows are ordered by the same effective
        // time as timestampOf, with path as the tie-breaker.
        Cursor cursor = database.getReadableDatabase().rawQuery("SELECT f.path, f.name, f.size, f.modified_at, f.captured_at,\n       f.latitude, f.longitude, f.location_display_name,\n       e.vector,\n       p.size, p.modified_at, p.perceptual_hash, p.width, p.height,\n        p.sharpness, p.exposure, p.quality_score, p.content_hash\n       ,b.size, b.modified_at, b.technical_sharpness,\n        b.face_detection_succeeded, b.face_count, b.evaluated_eye_count,\n        b.minimum_eye_open, b.face_sharpness, b.analysis_version\nFROM files f\nLEFT JOIN image_embeddings e ON e.path = f.path AND e.view_index = 0\nLEFT JOIN photo_analysis p ON p.path = f.path\nLEFT JOIN photo_best_shot b ON b.path = f.path\nWHERE f.mime_type LIKE 'image/%'\nORDER BY CASE WHEN f.captured_at > 0 THEN f.captured_at ELSE f.modified_at END,\n         f.path", null);
        try {
            while (cursor.moveToNext()) {
                long fileSize = cursor.getLong(2);
                long fileModifiedAt = cursor.getLong(3);
                // Cached analyses are only reused when size and modification time still match
                PhotoAnalysisRecord fingerprint;
                if (!cursor.isNull(9) && cursor.getLong(9) == fileSize && cursor.getLong(10) == fileModifiedAt) {
                    String contentHash = cursor.getString(17);
                    fingerprint = new PhotoAnalysisRecord(cursor.getString(0), fileSize, fileModifiedAt,
                            cursor.getLong(11), cursor.getInt(12), cursor.getInt(13), cursor.getDouble(14),
                            cursor.getDouble(15), cursor.getDouble(16), contentHash == null ? "" : contentHash);
                } else {
                    fingerprint = null;
                }
                PhotoBestShotAnalysisRecord bestShot;
                if (!cursor.isNull(18) && cursor.getLong(18) == fileSize && cursor.getLong(19) == fileModifiedAt) {
                    // Column 21 stores face detection success as an integer, and any non-zero
                    // value counts as true. The record is taken as stored here, but groupPhotos
                    // still recomputes it unless its analysis version is 1.
                    bestShot = new PhotoBestShotAnalysisRecord(cursor.getString(0), fileSize, fileModifiedAt,
                            cursor.getDouble(20), cursor.getInt(21) != 0, cursor.getInt(22), cursor.getInt(23),
                            cursor.getDouble(24), cursor.getDouble(25), cursor.getInt(26));
                } else {
                    bestShot = null;
                }
                Double latitude = cursor.isNull(5) ? null : Double.valueOf(cursor.getDouble(5));
                Double longitude = cursor.isNull(6) ? null : Double.valueOf(cursor.getDouble(6));
                String locationName = cursor.getString(7);
                float[] embedding;
                // Embeddings are accepted only as exactly 2048 bytes, read as 512 little-endian
                // floats. Any other length is treated as absent, which later leaves cosine
                // similarity unavailable for the photo.
                if (cursor.isNull(8)) {
                    embedding = null;
                } else {
                    byte[] blob = cursor.getBlob(8);
                    if (blob.length != 2048) {
                        embedding = null;
                    } else {
                        FloatBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                        embedding = new float[512];
                        for (int dim = 0; dim < 512; dim++) {
                            embedding[dim] = buffer.get(dim);
                        }
                    }
                }
                photos.add(new SimilarityPhotoRecord(cursor.getString(0), cursor.getString(1), fileSize,
                        fileModifiedAt, cursor.getLong(4), latitude, longitude,
                        locationName == null ? "" : locationName, embedding, fingerprint, bestShot));
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        cursor.close();
        // Fresh fingerprints are buffered and written 96 at a time rather than one by one.
        ArrayList pendingFingerprints = new ArrayList<>(96);
        ArrayList analyzedPhotos = new ArrayList<>(photos.size());
        progressSink.invoke(new PhotoOrganizationProgress("analyzing", photos.size(), 0, 0, 0, 0));
        long lastProgressAt = 0L;
        int processedCount = 0;
        int reusedCount = 0;
        int failedCount = 0;
        for (Object o : photos) {
            SimilarityPhotoRecord record = (SimilarityPhotoRecord) o;
            throwIfCancelled();
            // A fingerprint read from the database is reused; only photos without one are decoded.
            if (record.analysis != null) {
                reusedCount++;
            } else {
                phaseSink.invoke("analyzing");
                String path = record.path;
                File file = new File(path);
                long size = record.size;
                long modifiedAt = record.modifiedAt;
                PhotoAnalysisRecord fingerprint = null;
                // The file must still match the indexed size and modification time. A changed or
                // unreadable file counts as failed and is left out of grouping.
                if (file.isFile() && file.canRead() && file.length() == size && file.lastModified() == modifiedAt) {
                    // A bounds-only decode reads the dimensions without allocating pixels.
                    BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                    imageOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), imageOptions);
                    if (imageOptions.outWidth > 0 && imageOptions.outHeight > 0) {
                        int sampleSize = 1;
                        // Doubles the sample size until the next halving would drop the long side
                        // below 512 px. For 4000 px, 4000/2 and 4000/4 are at least 512 but 4000/8
                        // = 500 is not, so the sample size is 4 and the bitmap is about 1000 px.
                        while (Math.max(imageOptions.outWidth, imageOptions.outHeight) / (sampleSize * 2) >= 512) {
                            sampleSize *= 2;
                        }
                        String photoPath = file.getPath();
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        bitmapOptions.inSampleSize = sampleSize;
                        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bitmapOptions);
                        if (bitmap != null) {
                            try {
                                fingerprint = PhotoFingerprinter.fingerprint(file, bitmap, size, modifiedAt);
                            } finally {
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                        }
                    }
                }
                // Failed photos are counted and dropped. Successful ones go into the save buffer
                // and continue as a copy of the record built with the new fingerprint.
                if (fingerprint == null) {
                    failedCount++;
                    record = null;
                } else {
                    pendingFingerprints.add(fingerprint);
                    record = SimilarityPhotoRecord.copy(record, fingerprint, null, 1535);
                }
            }
            if (record != null) {
                analyzedPhotos.add(record);
            }
            processedCount++;
            if (pendingFingerprints.size() >= 96) {
                database.saveFingerprints(pendingFingerprints);
                pendingFingerprints.clear();
            }
            long now = System.currentTimeMillis();
            // Progress is reported on the last photo, on every 50th photo, or after 500 ms;
            // lastProgressAt starts at 0, so the first photo always reports.
            if (processedCount == photos.size() || processedCount % 50 == 0 || now - lastProgressAt >= 500L) {
                progressSink.invoke(new PhotoOrganizationProgress("analyzing", photos.size(), processedCount,
                        reusedCount, failedCount, 0));
                lastProgressAt = now;
            }
        }
        // Flushes the final partial batch, so every fresh fingerprint is saved before grouping
        // starts.
        if (!pendingFingerprints.isEmpty()) {
            database.saveFingerprints(pendingFingerprints);
        }
        progressSink.invoke(new PhotoOrganizationProgress("grouping", photos.size(), processedCount, reusedCount,
                failedCount, 0));
        List groups = groupPhotos(analyzedPhotos, progressSink, phaseSink);
        PhotoOrganizationProgress completed = new PhotoOrganizationProgress("completed", photos.size(),
                processedCount, reusedCount, failedCount, groups.size());
        // Results are always reported, but they are cached only if the generation is unchanged.
        if (generation.get() == analysisVersion) {
            cachedGroups = groups;
            cachedIndex = completed;
        }
        progressSink.invoke(completed);
    }

    /**
     * Clusters analyzed photos and returns one group map per cluster, sorted by the comparator at
     * the end; fewer than two usable photos gives an empty list. Only photos with a fingerprint
     * whose file still exists take part, and indices into that candidate list identify photos
     * throughout. New content hashes and best-shot records are written to the database along the
     * way, and qualityAnalyzer may be created.
     */
    public final List groupPhotos(ArrayList photos, Function1<? super PhotoOrganizationProgress, Unit> progressSink, Function1<? super String, Unit> phaseSink) {
        try {
            if (photos.size() >= 2) {
                ArrayList candidates = new ArrayList<>();
                for (Object o : photos) {
                    SimilarityPhotoRecord p = (SimilarityPhotoRecord) o;
                    // A photo takes part only if it has a fingerprint and its file is still
                    // present.
                    if (p.analysis != null && new File(p.path).isFile()) {
                        candidates.add(o);
                    }
                }
                if (candidates.size() >= 2) {
                    int hashCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(candidates, 10));
                    Map initialHashes = new LinkedHashMap<>(hashCapacity < 16 ? 16 : hashCapacity);
                    for (Object o : candidates) {
                        SimilarityPhotoRecord p = (SimilarityPhotoRecord) o;
                        initialHashes.put(p.path, p.analysis.contentHash);
                    }
                    // Working copy that gains the hashes computed below, leaving the map of stored
                    // hashes unchanged.
                    LinkedHashMap contentHashes = new LinkedHashMap<>(initialHashes);
                    // Photos sharing size and perceptual hash need a content hash to detect exact copies
                    LinkedHashMap sizeBuckets = new LinkedHashMap<>();
                    for (Object o : candidates) {
                        SimilarityPhotoRecord p = (SimilarityPhotoRecord) o;
                        // Bucket key joins file size and perceptual hash. Only buckets with more
                        // than one photo are hashed, since an exact copy must match on both.
                        String key = p.size + ":" + p.analysis.perceptualHash;
                        Object bucket = sizeBuckets.get(key);
                        if (bucket == null) {
                            bucket = new ArrayList<>();
                            sizeBuckets.put(key, bucket);
                        }
                        ((List) bucket).add(o);
                    }
                    ArrayList filtered = new ArrayList<>();
                    for (Object o : sizeBuckets.values()) {
                        if (((List) o).size() > 1) {
                            filtered.add(o);
                        }
                    }
                    // Photos that already have a non-blank content hash are skipped. If hashing
                    // fails, the photo stays without a hash and simply cannot be an exact match.
                    for (Object bucket : filtered) {
                        for (SimilarityPhotoRecord bucketPhoto : (List<SimilarityPhotoRecord>) bucket) {
                            String path = bucketPhoto.path;
                            CharSequence existing = (CharSequence) contentHashes.get(path);
                            if (existing != null && !StringsKt.isBlank(existing)) {
                                continue;
                            }
                            phaseSink.invoke("grouping");
                            File file = new File(path);
                            String hex;
                            try {
                                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                FileInputStream stream = new FileInputStream(file);
                                try {
                                    // Streams the file in 128 KiB chunks and checks for
                                    // cancellation before each read.
                                    byte[] buffer = new byte[131072];
                                    while (true) {
                                        throwIfCancelled();
                                        int read = stream.read(buffer);
                                        if (read < 0) {
                                            break;
                                        }
                                        digest.update(buffer, 0, read);
                                    }
                                } catch (Throwable e) {
                                    CloseableKt.closeFinally(stream, e);
                                    throw e;
                                }
                                stream.close();
                                byte[] digestBytes = digest.digest();
                                StringBuilder builder = new StringBuilder();
                                // Lower-case hex, two digits per byte, so a SHA-256 digest gives
                                // 64 characters.
                                for (byte value : digestBytes) {
                                    builder.append(String.format("%02x", value));
                                }
                                hex = builder.toString();
                            } catch (Exception e) {
                                hex = null;
                            }
                            if (hex != null) {
                                // The new hash is kept for this run and written to photo_analysis,
                                // so later runs load it instead of rehashing.
                                contentHashes.put(path, hex);
                                SQLiteDatabase writableDatabase = database.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                values.put("content_hash", hex);
                                writableDatabase.update("photo_analysis", values, "path = ?", new String[]{path});
                            }
                        }
                    }
                    // Union-find over candidate indices; its parents and ranks arrays are read and
                    // written directly below.
                    DisjointSet disjointSet = new DisjointSet(candidates.size());
                    int[] parentArray = disjointSet.parents;
                    // Each pair is packed into one long, with the smaller index in the high 32
                    // bits and the larger in the low 32 bits, so the set drops duplicates found by
                    // several bands or by the time window. Indices 3 and 7 give (3 << 32) | 7.
                    LinkedHashSet pairs = new LinkedHashSet<>();
                    // Candidate pairs: photos sharing any 16-bit band of their perceptual hash
                    int[] shifts = {0, 16, 32, 48};
                    for (int bitShift : shifts) {
                        HashMap buckets = new HashMap<>();
                        int index = 0;
                        for (Object o : candidates) {
                            PhotoAnalysisRecord fingerprint = ((SimilarityPhotoRecord) o).analysis;
                            // Key is one 16-bit band of the 64-bit perceptual hash. With four
                            // bands, two hashes that differ in at most 3 bits always share at
                            // least one untouched band.
                            Integer key = (int) (fingerprint.perceptualHash >>> bitShift & 0xffffL);
                            Object bucketList = buckets.get(key);
                            if (bucketList == null) {
                                bucketList = new ArrayList<>();
                                buckets.put(key, bucketList);
                            }
                            List bucketListCasted = (List) bucketList;
                            // A newcomer is paired with earlier bucket members only while the
                            // bucket holds fewer than 96 entries, which caps the work on very
                            // common bands. The newcomer is still added, so later arrivals in that
                            // band find no partners there either.
                            if (bucketListCasted.size() < 96) {
                                for (Number partner : (List<Number>) bucketListCasted) {
                                    int partnerIndex = partner.intValue();
                                    if (index != partnerIndex) {
                                        pairs.add((long) Math.min(index, partnerIndex) << 32
                                                | Math.max(index, partnerIndex) & 0xffffffffL);
                                    }
                                }
                            }
                            bucketListCasted.add(index);
                            index++;
                        }
                    }
                    // Candidate pairs: up to 48 earlier photos taken within two minutes
                    List timeOrder = CollectionsKt.sortedWith(CollectionsKt.getIndices(candidates), new ResultComparator(this, candidates));
                    for (int position = 0; position < timeOrder.size(); position++) {
                        int idx = ((Number) timeOrder.get(position)).intValue();
                        long capturedAt = timestampOf((SimilarityPhotoRecord) candidates.get(idx));
                        // Photos without a usable time get no time-window pairs.
                        if (capturedAt > 0L) {
                            int previous = position - 1;
                            for (int steps = 0; previous >= 0 && steps < 48; steps++, previous--) {
                                int otherIdx = ((Number) timeOrder.get(previous)).intValue();
                                if (capturedAt - timestampOf((SimilarityPhotoRecord) candidates.get(otherIdx)) > 120000L) {
                                    break;
                                }
                                if (idx != otherIdx) {
                                    pairs.add(Math.max(idx, otherIdx) & 0xffffffffL | (long) Math.min(idx, otherIdx) << 32);
                                }
                            }
                        }
                    }
                    long lastProgressAt = 0L;
                    // Each candidate pair is classified and joined in the union-find if any type
                    // applies. Only whether a type was found matters here, since buildGroup
                    // derives a group's kind on its own.
                    for (Object pairObj : pairs) {
                        long pair = ((Number) pairObj).longValue();
                        throwIfCancelled();
                        int first = (int) (pair >>> 32);
                        // The cast keeps the low 32 bits, which recovers the larger index.
                        int second = (int) pair;
                        SimilarityPhotoRecord firstRecord = (SimilarityPhotoRecord) candidates.get(first);
                        SimilarityPhotoRecord secondRecord = (SimilarityPhotoRecord) candidates.get(second);
                        String hashA = (String) contentHashes.get(firstRecord.path);
                        if (hashA == null) {
                            hashA = "";
                        }
                        long perceptualHashA = firstRecord.analysis.perceptualHash;
                        long capturedAtA = timestampOf(firstRecord);
                        Double latA = firstRecord.latitude;
                        Double lonA = firstRecord.longitude;
                        float[] embeddingA = firstRecord.embedding;

                        String hashB = (String) contentHashes.get(secondRecord.path);
                        if (hashB == null) {
                            hashB = "";
                        }
                        long perceptualHashB = secondRecord.analysis.perceptualHash;
                        long capturedAtB = timestampOf(secondRecord);
                        Double latB = secondRecord.latitude;
                        Double lonB = secondRecord.longitude;
                        float[] embeddingB = secondRecord.embedding;

                        GroupType groupType;
                        // Equal non-blank content hashes mean byte-identical files; a missing hash
                        // is read as empty and never matches.
                        if (!StringsKt.isBlank(hashA) && hashA.equals(hashB)) {
                            groupType = GroupType.EXACT;
                        } else {
                            int hammingDistance = Long.bitCount(perceptualHashA ^ perceptualHashB);
                            float cosineSimilarity;
                            // Cosine similarity is -1 when either embedding is missing, the
                            // lengths differ, or a vector is all zeros. That value fails every
                            // threshold below, so such a photo can only match as an exact copy.
                            if (embeddingA == null || embeddingB == null || embeddingA.length != embeddingB.length || embeddingA.length == 0) {
                                cosineSimilarity = -1.0F;
                            } else {
                                int dimensions = embeddingA.length;
                                float dotProduct = 0.0F;
                                float normA = 0.0F;
                                float normB = 0.0F;
                                for (int dim = 0; dim < dimensions; dim++) {
                                    float valueA = embeddingA[dim];
                                    float valueB = embeddingB[dim];
                                    dotProduct += valueA * valueB;
                                    normA += valueA * valueA;
                                    normB += valueB * valueB;
                                }
                                if (normA <= 0.0F || normB <= 0.0F) {
                                    cosineSimilarity = -1.0F;
                                } else {
                                    cosineSimilarity = RangesKt.coerceIn(dotProduct / (float) Math.sqrt(normA * normB), -1.0F, 1.0f);
                                }
                            }
                            // Near duplicate: at most 4 differing hash bits and cosine at least
                            // 0.9, regardless of time or place.
                            if (hammingDistance <= 4 && cosineSimilarity >= 0.9F) {
                                groupType = GroupType.NEAR_DUPLICATE;
                            } else {
                                // A missing time on either side makes the gap Long.MAX_VALUE,
                                // which rules out both burst and same scene.
                                long timeDelta = (capturedAtA > 0L && capturedAtB > 0L) ? Math.abs(capturedAtA - capturedAtB) : Long.MAX_VALUE;
                                Double distance = null;
                                if (latA != null && lonA != null && latB != null && lonB != null) {
                                    // Haversine distance in metres
                                    double lat1 = Math.toRadians(latA);
                                    double lat2 = Math.toRadians(latB);
                                    double dLon = Math.toRadians(lonB - lonA);
                                    double dlat = (lat2 - lat1) / 2;
                                    double h = Math.sin(dlat) * Math.sin(dlat) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
                                    // 1.2742E07 is twice the mean Earth radius of 6371 km, so the
                                    // result is in metres. h is clamped to 0..1 before the square
                                    // root to absorb rounding.
                                    distance = Math.asin(Math.sqrt(RangesKt.coerceIn(h, 0.0d, 1.0))) * 1.2742E07;
                                }
                                boolean isCloseGps = distance != null && distance <= 1000.0;
                                // Burst: within 20 s, hash distance at most 20 and cosine at least
                                // 0.9. Same scene: within 2 minutes, cosine at least 0.94, and
                                // either hash distance at most 16 or locations within 1 km. Two
                                // photos 90 s apart with cosine 0.95, hash distance 22 and 300 m
                                // between them count as the same scene.
                                if (timeDelta <= 20000L && hammingDistance <= 20 && cosineSimilarity >= 0.9F) {
                                    groupType = GroupType.BURST;
                                } else if (timeDelta <= 120000L && cosineSimilarity >= 0.94F && (hammingDistance <= 16 || isCloseGps)) {
                                    groupType = GroupType.SAME_SCENE;
                                } else {
                                    groupType = null;
                                }
                            }
                        }
                        if (groupType != null) {
                            // Union-find with path halving and union by rank
                            while (parentArray[first] != first) {
                                first = parentArray[first] = parentArray[parentArray[first]];
                            }
                            while (parentArray[second] != second) {
                                second = parentArray[second] = parentArray[parentArray[second]];
                            }
                            // The root with the lower rank is attached under the higher one. On a
                            // tie, the first root wins and its rank grows by one, which keeps the
                            // trees shallow.
                            if (first != second) {
                                byte[] ranks = disjointSet.ranks;
                                if (ranks[first] < ranks[second]) {
                                    parentArray[first] = second;
                                } else {
                                    parentArray[second] = first;
                                    if (ranks[first] == ranks[second]) {
                                        ranks[first]++;
                                    }
                                }
                            }
                        }
                    }
                    // Collects members by root, finding each root with the same path halving.
                    // LinkedHashMap keeps clusters in the order of their first member's index.
                    IntRange indices = CollectionsKt.getIndices(candidates);
                    LinkedHashMap roots = new LinkedHashMap<>();
                    Iterator indexIt = indices.iterator();
                    while (indexIt.hasNext()) {
                        Object idxObj = indexIt.next();
                        int root = ((Number) idxObj).intValue();
                        while (parentArray[root] != root) {
                            root = parentArray[root] = parentArray[parentArray[root]];
                        }
                        Integer rootKey = root;
                        Object listRoot = roots.get(rootKey);
                        if (listRoot == null) {
                            listRoot = new ArrayList<>();
                            roots.put(rootKey, listRoot);
                        }
                        ((List) listRoot).add(idxObj);
                    }
                    ArrayList qualifyingClusters = new ArrayList<>();
                    for (Object cluster : roots.values()) {
                        int clusterSize = ((List) cluster).size();
                        // Clusters of 2 to 80 photos become groups; singletons and larger clusters
                        // are discarded.
                        if (2 <= clusterSize && clusterSize < 81) {
                            qualifyingClusters.add(cluster);
                        }
                    }
                    ArrayList clustersList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(qualifyingClusters, 10));
                    for (Object idxCluster : qualifyingClusters) {
                        Iterable clusterIndices = (Iterable) idxCluster;
                        ArrayList clusterRecords = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(clusterIndices, 10));
                        for (Number ii : (Iterable<Number>) clusterIndices) {
                            clusterRecords.add((SimilarityPhotoRecord) candidates.get(ii.intValue()));
                        }
                        clustersList.add(clusterRecords);
                    }
                    // Only clusters that are not all exact copies need best-shot ranking; count is
                    // their total photo count.
                    ArrayList clustersToRank = new ArrayList<>();
                    for (Object cluster : clustersList) {
                        if (!isSameContent((List) cluster, contentHashes)) {
                            clustersToRank.add(cluster);
                        }
                    }
                    int count = 0;
                    for (Object cluster : clustersToRank) {
                        count = ((List) cluster).size() + count;
                    }
                    // When nothing needs ranking, the clusters go to buildGroup unchanged.
                    if (count != 0) {
                        ArrayList bestShots = new ArrayList<>(24);
                        // The ranking stage reports the photos to rank as its total and the number
                        // of clusters as its group count.
                        progressSink.invoke(new PhotoOrganizationProgress("ranking", count, 0, 0, 0, clustersList.size()));
                        HashMap rankedMap = new HashMap<>(count);
                        ArrayList photosToRank = new ArrayList<>();
                        for (Object cluster : clustersToRank) {
                            CollectionsKt.addAll(photosToRank, (Iterable) cluster);
                        }
                        int reuseCount = 0;
                        int missingCount = 0;
                        int processedPhotos = 0;
                        for (Object o : photosToRank) {
                            SimilarityPhotoRecord p = (SimilarityPhotoRecord) o;
                            throwIfCancelled();
                            PhotoBestShotAnalysisRecord analyzed = p.bestShotAnalysis;
                            String photoPath = p.path;
                            // A stored best-shot record is reused only if its analysis version is
                            // 1; any other record is recomputed from the file.
                            if (analyzed == null || analyzed.analysisVersion != 1) {
                                analyzed = null;
                            }
                            if (analyzed != null) {
                                reuseCount++;
                            } else {
                                phaseSink.invoke("ranking");
                                // The face analyzer is created only when a photo actually needs
                                // analysis.
                                FaceQualityAnalyzer analyzer = qualityAnalyzer;
                                if (analyzer == null) {
                                    analyzer = new FaceQualityAnalyzer();
                                    qualityAnalyzer = analyzer;
                                }
                                File file = new File(photoPath);
                                long size = p.size;
                                long mtime = p.modifiedAt;
                                // Same freshness rule as fingerprinting: a changed or unreadable
                                // file gets no best-shot record and counts as missing.
                                if (file.isFile() && file.canRead() && file.length() == size && file.lastModified() == mtime) {
                                    Bitmap b;
                                    BitmapFactory.Options opts = new BitmapFactory.Options();
                                    opts.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(file.getPath(), opts);
                                    if (opts.outWidth > 0 && opts.outHeight > 0) {
                                        int inSample = 1;
                                        // Same halving as fingerprinting, but with a 1024 px
                                        // target on the long side. For 4000 px, 4000/2 is at least
                                        // 1024 but 4000/4 is not, so the sample size is 2 and the
                                        // bitmap is about 2000 px.
                                        while (Math.max(opts.outWidth, opts.outHeight) / (inSample * 2) >= 1024) {
                                            inSample *= 2;
                                        }
                                        String path = file.getPath();
                                        BitmapFactory.Options opts2 = new BitmapFactory.Options();
                                        opts2.inSampleSize = inSample;
                                        opts2.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                        Bitmap raw = BitmapFactory.decodeFile(path, opts2);
                                        if (raw == null) {
                                            b = null;
                                        } else {
                                            b = raw;
                                            // Apply the EXIF orientation; on failure keep the decoded bitmap
                                            try {
                                                ExifReader reader = new ExifReader(file);
                                                float orientation = reader.getRotationDegrees();
                                                boolean mirrored = reader.isMirrored();
                                                if (orientation != 0.0F || mirrored) {
                                                    Matrix matrix = new Matrix();
                                                    // Mirroring is applied before rotation, because
                                                    // postScale and postRotate compose in call order.
                                                    if (mirrored) {
                                                        matrix.postScale(-1.0F, 1.0F);
                                                    }
                                                    if (orientation != 0.0F) {
                                                        matrix.postRotate(orientation);
                                                    }
                                                    Bitmap rotated = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
                                                    // The source is recycled only when createBitmap
                                                    // returned a different bitmap; if it returned the
                                                    // same object, recycling would destroy the result.
                                                    if (rotated != raw && !raw.isRecycled()) {
                                                        raw.recycle();
                                                    }
                                                    b = rotated;
                                                }
                                            } catch (Exception e) {
                                                b = raw;
                                            }
                                        }
                                    } else {
                                        b = null;
                                    }
                                    if (b == null) {
                                        analyzed = null;
                                    } else {
                                        try {
                                            // Whole-image sharpness is measured before face
                                            // detection, so it is available even when detection
                                            // fails.
                                            double technicalSharpness = FaceQualityAnalyzer.computeSharpness(b,
                                                    new Rect(0, 0, b.getWidth(), b.getHeight()));
                                            List detectedFaces;
                                            boolean detectionSucceeded;
                                            try {
                                                // Blocks until the ML Kit detector finishes.
                                                // Rotation is 0 because the EXIF orientation has
                                                // already been applied to the bitmap.
                                                detectedFaces = (List) Tasks.await(analyzer.detector.process(InputImage.fromBitmap(b, 0)));
                                                detectionSucceeded = true;
                                            } catch (Exception e) {
                                                // Interruption restores the flag and propagates, so
                                                // cancellation is not recorded as a detection
                                                // failure. Any other error produces a record with
                                                // detection failed, zero faces and -1 for eye and
                                                // face sharpness.
                                                if (e instanceof InterruptedException) {
                                                    Thread.currentThread().interrupt();
                                                    throw e;
                                                }
                                                detectedFaces = null;
                                                detectionSucceeded = false;
                                            }
                                            if (!detectionSucceeded) {
                                                analyzed = new PhotoBestShotAnalysisRecord(file.getPath(), size, mtime,
                                                        technicalSharpness, false, 0, 0, -1.0, -1.0, 1);
                                            } else {
                                                // Only faces that pass filterLargeFaces are counted
                                                // and scored.
                                                List largestFaces = FaceQualityAnalyzer.filterLargeFaces(b.getWidth(),
                                                        b.getHeight(), detectedFaces);
                                                ArrayList eyeScores = new ArrayList<>();
                                                for (Face faceObj : (Iterable<Face>) largestFaces) {
                                                    Double scoreObject = null;
                                                    // Eyes are read only for faces turned at most 30
                                                    // degrees sideways and tilted at most 25 degrees,
                                                    // and only when both eye probabilities exist; the
                                                    // face's score is the lower of the two.
                                                    if (!(Math.abs(faceObj.getHeadEulerAngleY()) > 30.0F)
                                                            && !(Math.abs(faceObj.getHeadEulerAngleZ()) > 25.0F)) {
                                                        Float leftEyeOpen = faceObj.getLeftEyeOpenProbability();
                                                        if (leftEyeOpen != null) {
                                                            float left = leftEyeOpen;
                                                            Float rightEyeOpen = faceObj.getRightEyeOpenProbability();
                                                            if (rightEyeOpen != null) {
                                                                scoreObject = RangesKt.coerceIn(Math.min(left, rightEyeOpen.floatValue()), 0.0d, 1.0);
                                                            }
                                                        }
                                                    }
                                                    if (scoreObject != null) {
                                                        eyeScores.add(scoreObject);
                                                    }
                                                }
                                                ArrayList faceSharpnessValues = new ArrayList<>();
                                                for (Face faceObj : (Iterable<Face>) largestFaces) {
                                                    Rect bounds = faceObj.getBoundingBox();
                                                    int bitmapWidth = b.getWidth();
                                                    int bitmapHeight = b.getHeight();
                                                    // Face region padded by 8% on each side, clamped to the bitmap
                                                    int padX = (int) Math.ceil(bounds.width() * 0.08);
                                                    int padY = (int) Math.ceil(bounds.height() * 0.08);
                                                    int left = RangesKt.coerceIn(bounds.left - padX, 0, bitmapWidth - 1);
                                                    int top = RangesKt.coerceIn(bounds.top - padY, 0, bitmapHeight - 1);
                                                    int right = RangesKt.coerceIn(bounds.right + padX, 1, bitmapWidth);
                                                    int bottom = RangesKt.coerceIn(bounds.bottom + padY, 1, bitmapHeight);
                                                    Rect faceRect = new Rect(left, top, right, bottom);
                                                    // A face box of 100 by 200 px gets 8 px of padding
                                                    // horizontally and 16 px vertically. A clamped crop
                                                    // narrower or shorter than 48 px is skipped and
                                                    // gives no face sharpness.
                                                    if (faceRect.width() < 48 || faceRect.height() < 48) {
                                                        faceRect = null;
                                                    }
                                                    Double faceSharp;
                                                    if (faceRect != null) {
                                                        faceSharp = FaceQualityAnalyzer.computeSharpness(b, faceRect);
                                                    } else {
                                                        faceSharp = null;
                                                    }
                                                    if (faceSharp != null) {
                                                        faceSharpnessValues.add(faceSharp);
                                                    }
                                                }
                                                // The worst face decides: the record keeps the
                                                // minimum face sharpness and the minimum eye
                                                // openness across faces, each -1 when no face
                                                // yielded a value. The evaluated eye count is the
                                                // number of faces that had an eye score.
                                                Double faceSharpValue = CollectionsKt.minOrNull((Iterable<Double>) faceSharpnessValues);
                                                double faceSharpness = faceSharpValue != null ? faceSharpValue : -1.0;
                                                Double eyeValue = CollectionsKt.minOrNull((Iterable<Double>) eyeScores);
                                                double eyeOpen = eyeValue != null ? eyeValue : -1.0;
                                                analyzed = new PhotoBestShotAnalysisRecord(
                                                        file.getPath(), size, mtime, technicalSharpness, true,
                                                        largestFaces.size(), eyeScores.size(),
                                                        eyeOpen, faceSharpness, 1);
                                            }
                                        } finally {
                                            if (!b.isRecycled()) {
                                                b.recycle();
                                            }
                                        }
                                    }
                                } else {
                                    analyzed = null;
                                }
                                // Only newly computed records are queued for saving; reused ones
                                // are already in the database.
                                if (analyzed != null) {
                                    bestShots.add(analyzed);
                                }
                            }
                            if (analyzed == null) {
                                missingCount++;
                            }
                            // Every ranked photo gets an entry keyed by path, built from its
                            // record and this photo's best-shot result.
                            rankedMap.put(photoPath, SimilarityPhotoRecord.copy(p, null, analyzed, 1023));
                            processedPhotos++;
                            // Best-shot records are saved in batches of 24. Progress is reported
                            // every 8 photos, after 500 ms, or on the last photo.
                            if (bestShots.size() >= 24) {
                                database.saveBestShotAnalyses(bestShots);
                                bestShots.clear();
                            }
                            long now = System.currentTimeMillis();
                            if (processedPhotos == count || processedPhotos % 8 == 0 || now - lastProgressAt >= 500L) {
                                progressSink.invoke(new PhotoOrganizationProgress("ranking", count, processedPhotos,
                                        reuseCount, missingCount, clustersList.size()));
                                lastProgressAt = now;
                            }
                        }
                        if (!bestShots.isEmpty()) {
                            database.saveBestShotAnalyses(bestShots);
                        }
                        // Clusters that needed ranking are rebuilt from the updated records;
                        // exact-copy clusters keep their original records.
                        ArrayList newClusters = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(clustersList, 10));
                        for (Object clusterObj : clustersList) {
                            List cluster = (List) clusterObj;
                            if (!isSameContent(cluster, contentHashes)) {
                                ArrayList mappedRecords = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cluster, 10));
                                for (SimilarityPhotoRecord record : (Iterable<SimilarityPhotoRecord>) cluster) {
                                    SimilarityPhotoRecord mappedRecord = (SimilarityPhotoRecord) rankedMap.get(record.path);
                                    if (mappedRecord != null) {
                                        record = mappedRecord;
                                    }
                                    mappedRecords.add(record);
                                }
                                cluster = mappedRecords;
                            }
                            newClusters.add(cluster);
                        }
                        clustersList = newClusters;
                    }
                    ArrayList mappedGroups = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(clustersList, 10));
                    for (Object cluster : clustersList) {
                        mappedGroups.add(buildGroup((List) cluster, contentHashes));
                    }
                    // Groups are sorted by the ResultComparator built from Mapper(24) before they
                    // are returned.
                    Mapper groupOrder = new Mapper(24);
                    return CollectionsKt.sortedWith(mappedGroups, new ResultComparator(groupOrder, 18));
                }
            }
            // Reached when fewer than two photos, or fewer than two candidates, are available.
            return CollectionsKt.emptyList();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void close() {
        // Releases the face analyzer if one was created; the database and the cached groups are
        // left untouched.
        FaceQualityAnalyzer analyzer = qualityAnalyzer;
        if (analyzer != null) {
            analyzer.close();
        }
        qualityAnalyzer = null;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable is thrown unchanged.
        // The RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
