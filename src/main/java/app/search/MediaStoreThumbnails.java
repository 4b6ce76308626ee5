/*
 * Loads system thumbnails for image files given by filesystem path, on Android Q and newer only.
 * findMediaUri turns a path into a MediaStore image content URI. It queries the DATA column on the
 * primary external volume first and then on each other external volume, caching each hit.
 * loadThumbnail uses that URI. When loading throws, it evicts the cached entry so the next call
 * queries again.
 */
package app.search;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

/** 使用 MediaStore 官方 loadThumbnail 接口获取系统相册缩略图。 */
public abstract class MediaStoreThumbnails {
    /**
     * Maps a path to its content URI and is shared across threads. It stores only successful
     * lookups, so a path that was not found is queried again on every call.
     */
    public static final ConcurrentHashMap uriCache = new ConcurrentHashMap<>();

    public static Bitmap loadThumbnail(Context context, String path, int width, int height) {
        // Below Q this returns null without querying, as does findMediaUri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = findMediaUri(context, path);
            if (uri != null) {
                try {
                    return PlatformApi.loadThumbnail(context.getContentResolver(), uri, new Size(width, height));
                } catch (Exception e) {
                    // Any exception from loading, not only IOException, drops the cached URI and
                    // gives null.
                    uriCache.remove(path);
                    return null;
                }
            }
        }
        return null;
    }

    public static Uri findMediaUri(Context context, String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        Uri cached = (Uri) uriCache.get(path);
        if (cached != null) {
            return cached;
        }
        // The LinkedHashSet tries the primary volume first and ignores it if
        // getExternalVolumeNames lists it again.
        LinkedHashSet volumes = new LinkedHashSet<>();
        volumes.add(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        volumes.addAll(MediaStore.getExternalVolumeNames(context));
        for (Object volume : volumes) {
            Uri imageUri = MediaStore.Images.Media.getContentUri((String) volume);
            Long imageId;
            try (Cursor cursor = context.getContentResolver().query(
                    imageUri,
                    new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + " = ?",
                    new String[]{path},
                    null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    imageId = cursor.getLong(0);
                } else {
                    imageId = null;
                }
            } catch (IllegalArgumentException | SecurityException error) {
                // A volume whose query throws IllegalArgumentException or SecurityException counts
                // as a miss, and the loop still tries the remaining volumes.
                imageId = null;
            }
            if (imageId != null) {
                Uri uri = ContentUris.withAppendedId(imageUri, imageId);
                uriCache.put(path, uri);
                return uri;
            }
        }
        return null;
    }
}
