/*
 * One Function1 implementation holds several unrelated single-argument callbacks. caseIndex, fixed
 * at construction, picks the branch, and target is cast to the type that branch expects, so a
 * mismatched pair fails with ClassCastException on invoke. Case 0 does the most work: it inspects
 * an indexed file, registers a new preview session in the shared PreviewCache, evicts surplus
 * sessions and their folders, and returns the preview fields as a map. The other branches post a
 * map update to the indexing service's handler, complete a Flutter result, look up a face, compare
 * two vectors, resolve a query token's label, build a MediaStore volume key, or render a
 * collection element as text.
 */
package app.search;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.media.ExifInterface;

import app.dispatch.MapUpdateTask;
import app.sequences.FilterPredicate;


import exif.ExifReader;

import io.flutter.plugin.common.MethodChannel;

import io.quaveria.offlinefilesearch.IndexingForegroundService;
import io.quaveria.offlinefilesearch.PersonFaceAnalyzer;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function1;

public final class PreviewBuilder implements Function1 {
    public final int caseIndex;
    public final Object target;

    public PreviewBuilder(Object target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final Object invoke(Object p) {
        switch (this.caseIndex) {
            case 0: {
                PreviewCache cache = (PreviewCache) this.target;
                ResolvedIndexedFile resolved = (ResolvedIndexedFile) p;
                cache.checkAvailable();
                IndexedFilePreviewRecord record = resolved.record;
                // kind may later be downgraded to "details" when a PDF cannot be used; the
                // returned map reports the final kind.
                String kind = PreviewCache.previewKind(record);
                int pageCount = 0;
                String errorCode = "";
                if (kind.equals("pdf")) {
                    try {
                        pageCount = ((Number) PreviewCache.withPdfRenderer(resolved.file, new FilterPredicate(4))).intValue();
                        // A PDF that opens but reports zero or fewer pages is treated as malformed
                        // and shown as details.
                        if (pageCount <= 0) {
                            kind = "details";
                            errorCode = "PDF_MALFORMED";
                        }
                    } catch (SearchException error) {
                        // The exception's own code becomes previewError; pageCount stays 0 because
                        // the assignment never completed.
                        errorCode = error.code;
                        kind = "details";
                    }
                }
                ImageDetails imageDetails;
                if (kind.equals("image")) {
                    File file = resolved.file;
                    int width = 0;
                    int height = 0;
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A bounds-only decode reads the header without allocating pixels; on
                        // failure outWidth and outHeight are -1, which the clamps below turn into
                        // 0.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getPath(), options);
                        width = options.outWidth;
                        if (width < 0) {
                            width = 0;
                        }
                        height = options.outHeight;
                        if (height < 0) {
                            height = 0;
                        }
                    } catch (RuntimeException e) {
                    }
                    // 0 means no capture time was found from EXIF.
                    long capturedAt = 0L;
                    try {
                        ExifReader exif = new ExifReader(file);
                        int orientation = exif.getOrientation();
                        // Orientations 5 to 8 are turned by 90 degrees, so width and height swap.
                        if (orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_TRANSVERSE || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            int swap = width;
                            width = height;
                            height = swap;
                        }
                        try {
                            // The original capture time with its sub-second and offset tags is
                            // preferred; the plain DateTime tags are the fallback, and if both
                            // give null, capturedAt stays 0.
                            Long taken = ExifReader.parseDateTime(exif.getTag("DateTimeOriginal"), exif.getTag("SubSecTimeOriginal"),
                                    exif.getTag("OffsetTimeOriginal"));
                            if (taken == null) {
                                taken = ExifReader.parseDateTime(exif.getTag("DateTime"), exif.getTag("SubSecTime"), exif.getTag("OffsetTime"));
                            }
                            if (taken != null) {
                                capturedAt = taken;
                            }
                        } catch (Exception | LinkageError e) {
                        }
                    } catch (Exception | LinkageError e) {
                    }
                    imageDetails = new ImageDetails(capturedAt, width, height);
                } else {
                    imageDetails = new ImageDetails(0L, 0, 0);
                }
                // 24 random bytes encode to exactly 32 Base64 characters (24 × 4 / 3), so the id
                // has a fixed length.
                byte[] sessionBytes = new byte[24];
                PreviewCache.RANDOM.nextBytes(sessionBytes);
                // URL-safe, unpadded, single-line Base64.
                String id = Base64.encodeToString(sessionBytes, 11);
                PreviewSession session = new PreviewSession(id, record.path, record.size, record.modifiedAt, kind, pageCount);
                ArrayList oldSessions = new ArrayList();
                // Insertion and eviction run under one lock, so the size check and the removals
                // see a consistent map.
                synchronized (cache.sessions) {
                    cache.sessions.put(id, session);
                    // Keep at most 32 sessions; the eldest are evicted and their files removed below.
                    while (cache.sessions.size() > 32) {
                        // Each pass removes the first entry in the map's iteration order; adding a
                        // 33rd session, for example, removes one entry and leaves 32.
                        Map.Entry eldest = (Map.Entry) cache.sessions.entrySet().iterator().next();
                        cache.sessions.remove(eldest.getKey());
                        oldSessions.add(eldest.getValue());
                    }
                }
                // Folders are deleted after the lock is released, so disk work does not hold up
                // other threads using sessions; deletion errors are ignored.
                int size = oldSessions.size();
                for (int index = 0; index < size; index++) {
                    PreviewSession oldSession = (PreviewSession) oldSessions.get(index);
                    try {
                        FilesKt.deleteRecursively(new File(cache.previewDir, oldSession.sessionId));
                    } catch (Exception e) {
                    }
                }
                Pair[] pairs = new Pair[23];
                pairs[0] = new Pair("previewId", id);
                pairs[1] = new Pair("kind", kind);
                pairs[2] = new Pair("name", record.name);
                pairs[3] = new Pair("path", record.path);
                pairs[4] = new Pair("mimeType", record.mimeType);
                pairs[5] = new Pair("extension", record.extension);
                pairs[6] = new Pair("size", record.size);
                pairs[7] = new Pair("modifiedAt", record.modifiedAt);
                pairs[8] = new Pair("contentSource", record.contentSource);
                pairs[9] = new Pair("semanticContent", record.semanticContent);
                // A case-sensitive "partial" in the content source, or at least 1,000,000
                // characters of content, sets isPartial; contentLength 1,000,000 alone gives true.
                pairs[10] = new Pair("isPartial", StringsKt.contains(record.contentSource, "partial", false) || record.contentLength >= 1000000);
                pairs[11] = new Pair("pageCount", pageCount);
                pairs[12] = new Pair("totalChars", record.contentLength);
                pairs[13] = new Pair("width", imageDetails.width);
                pairs[14] = new Pair("height", imageDetails.height);
                // The record's capture time wins when it is positive; otherwise the EXIF time read
                // above is used, which is 0 for non-images.
                pairs[15] = new Pair("capturedAt", record.capturedAt <= 0L ? imageDetails.capturedAt : record.capturedAt);
                pairs[16] = new Pair("countryCode", record.countryCode);
                pairs[17] = new Pair("countryName", record.countryName);
                pairs[18] = new Pair("countryNameEnglish", record.countryNameEnglish);
                pairs[19] = new Pair("locationName", record.locationDisplayName);
                pairs[20] = new Pair("latitude", record.latitude);
                pairs[21] = new Pair("longitude", record.longitude);
                // Empty string unless the PDF handling above recorded an error.
                pairs[22] = new Pair("previewError", errorCode);
                // linkedMapOf keeps the keys in the order they are listed above.
                return MapsKt.linkedMapOf(pairs);
            }
            case 1: {
                IndexingForegroundService service = (IndexingForegroundService) this.target;
                Map update = (Map) p;
                // The update runs later on the handler's thread, not on the caller's thread.
                service.handler.post(new MapUpdateTask(13, service, update));
                return Unit.INSTANCE;
            }
            case 2: {
                MethodChannel.Result listener = (MethodChannel.Result) this.target;
                // Passes the argument unchanged as the method call's successful result.
                listener.success(p);
                return Unit.INSTANCE;
            }
            case 3: {
                LinkedHashMap plus = (LinkedHashMap) this.target;
                return PersonFaceAnalyzer.faceForEntry(plus, (Map.Entry) p);
            }
            case 4: {
                float[] vector = (float[]) this.target;
                float[] other = (float[]) p;
                return FaceClustering.similarity(vector, other);
            }
            case 5: {
                FileIndexDatabase loader = (FileIndexDatabase) this.target;
                SearchQueryToken token = (SearchQueryToken) p;
                String conceptId = token.conceptId;
                String label;
                if (conceptId != null) {
                    // conceptLabels is lazy, so the first call loads the label map; an id with no
                    // label falls back to the id with underscores as spaces, e.g. "red_car"
                    // becomes "red car".
                    label = (String) ((Map) ((Lazy) loader.conceptLabels).getValue()).get(conceptId);
                    if (label == null) {
                        label = conceptId.replace('_', ' ');
                    }
                } else {
                    // Tokens without a concept id are shown by their raw value.
                    label = token.value;
                }
                return label;
            }
            case 6: {
                MediaVersionSource tracker = (MediaVersionSource) this.target;
                String volumeName = (String) p;
                Context context = tracker.context;
                String volumeVersion = MediaStore.getVersion(context, volumeName);
                // Joins the volume name, MediaStore version and generation with colons, so the key
                // changes whenever that volume's version or generation changes.
                return volumeName + ":" + volumeVersion + ":" + MediaStore.getGeneration(context, volumeName);
            }
            default: {
                kotlin.collections.AbstractCollection collection = (kotlin.collections.AbstractCollection) this.target;
                // Printing the collection itself as "(this Collection)" stops a collection that
                // contains itself from recursing endlessly in toString.
                return p == collection ? "(this Collection)" : String.valueOf(p);
            }
        }
    }
}
