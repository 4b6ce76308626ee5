/*
 * Maps an absolute file path to its MediaStore content URI on Android 10 and later, and returns
 * null on older releases or when nothing matches. The MIME type, or failing that the file
 * extension, picks the image, video or audio collection. Each storage volume's table for that
 * collection is then queried for a row whose _data column equals the path. Hits are stored in
 * uriByPath and answered from there on later calls, but misses are not stored, so an unmatched
 * path is queried again every time.
 */
package app.search;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import kotlin.NoWhenBranchMatchedException;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MediaUriResolver {
    /**
     * Cache from path to resolved content URI, shared by every caller; a concurrent map lets
     * concurrent callers read and insert without extra locking.
     */
    public static final ConcurrentHashMap uriByPath = new ConcurrentHashMap();
    public static final ConcurrentHashMap uriByName = new ConcurrentHashMap();

    public static Uri findMediaUri(Context context, String absolutePath, String mimeType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        ConcurrentHashMap concurrentHashMap = uriByPath;
        Uri existing = (Uri) concurrentHashMap.get(absolutePath);
        if (existing != null) {
            return existing;
        }
        MediaKind targetKind;
        // The MIME type is trimmed and lowercased before the prefix checks, so " Image/PNG "
        // becomes "image/png" and selects IMAGE.
        String mimeLower = StringsKt.trim(mimeType).toString().toLowerCase(Locale.ROOT);
        if (mimeLower.startsWith("image/")) {
            targetKind = MediaKind.IMAGE;
        } else if (mimeLower.startsWith("video/")) {
            targetKind = MediaKind.VIDEO;
        } else if (mimeLower.startsWith("audio/")) {
            targetKind = MediaKind.AUDIO;
        } else {
            // Without a usable MIME type, fall back to the file extension.
            String ext = FilesKt.getExtension(new File(absolutePath)).toLowerCase(Locale.ROOT);
            switch (ext) {
                case "ts":
                case "3gp":
                case "avi":
                case "m4v":
                case "mkv":
                case "mp4":
                case "mov":
                case "webm":
                    targetKind = MediaKind.VIDEO;
                    break;
                case "bmp":
                case "gif":
                case "jpg":
                case "png":
                case "heic":
                case "heif":
                case "jpeg":
                case "webp":
                    targetKind = MediaKind.IMAGE;
                    break;
                case "aac":
                case "amr":
                case "m4a":
                case "mp3":
                case "ogg":
                case "wav":
                case "flac":
                case "opus":
                    targetKind = MediaKind.AUDIO;
                    break;
                default:
                    targetKind = null;
                    break;
            }
        }
        // Neither the MIME type nor the extension named a known kind, e.g. "notes.txt" with an
        // empty MIME type, so there is no collection to query.
        if (targetKind == null) {
            return null;
        }
        // external_primary is queried first; the linked set keeps insertion order and ignores it
        // if getExternalVolumeNames lists it again.
        LinkedHashSet<String> volumes = new LinkedHashSet<>();
        volumes.add("external_primary");
        volumes.addAll(MediaStore.getExternalVolumeNames(context));
        for (String volume : volumes) {
            Uri target;
            // Ordinal 0 selects the Images table, 1 Video and 2 Audio, so this mapping depends on
            // the declaration order of MediaKind's constants.
            switch (targetKind.ordinal()) {
                case 0:
                    target = MediaStore.Images.Media.getContentUri(volume);
                    break;
                case 1:
                    target = MediaStore.Video.Media.getContentUri(volume);
                    break;
                case 2:
                    target = MediaStore.Audio.Media.getContentUri(volume);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            Long id = null;
            try {
                // Only _id is read, and the match is on the exact path string, so a path spelled
                // differently from the indexed one finds nothing.
                Cursor cursor = context.getContentResolver().query(target, new String[]{"_id"}, "_data = ?", new String[]{absolutePath}, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            id = cursor.getLong(0);
                        }
                    } catch (Throwable th) {
                        // Closes the cursor while keeping the original exception, then rethrows
                        // it; only IllegalArgumentException and SecurityException are absorbed
                        // below.
                        CloseableKt.closeFinally(cursor, th);
                        throw th;
                    }
                    cursor.close();
                }
            } catch (IllegalArgumentException | SecurityException e) {
                id = null;
            }
            if (id != null) {
                Uri resultUri = ContentUris.withAppendedId(target, id);
                concurrentHashMap.put(absolutePath, resultUri);
                return resultUri;
            }
        }
        return null;
    }
}
