/*
 * Produces a cached JPEG thumbnail for a resolved video file and returns its cache path, the
 * requested size and the duration. The cache name hashes path, size and modification time, so a
 * changed file gets a fresh thumbnail while an unchanged one reuses the JPEG. Rendering goes
 * through a temporary file that is then moved into place.
 */
package app.search;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/** Renders (or reuses) a cached JPEG thumbnail for an indexed video and describes it as a map. */
public final class VideoThumbnailTask implements Function1 {
    public final PreviewCache cache;
    public final int height;
    public final int width;

    public VideoThumbnailTask(PreviewCache cache, int width, int height) {
        this.cache = cache;
        this.width = width;
        this.height = height;
    }

    @Override
    public final Object invoke(Object input) {
        try {
            ResolvedIndexedFile resolved = (ResolvedIndexedFile) input;
            PreviewCache cache = this.cache;
            cache.checkAvailable();
            IndexedFilePreviewRecord entry = resolved.record;
            // Only entries whose preview kind is exactly video pass; others fail before any folder
            // is made.
            if (!PreviewCache.previewKind(entry).equals("video")) {
                throw new SearchException("PREVIEW_UNSUPPORTED", "This file does not have a video thumbnail.");
            }
            File directory = new File(cache.previewDir, "video-thumbnails");
            if (!directory.mkdirs() && !directory.isDirectory()) {
                throw new SearchException("PREVIEW_UNAVAILABLE", "The thumbnail cache is unavailable.");
            }
            // The cache file name is derived from the entry's identity so stale thumbnails are not reused.
            String key = entry.path + "\0" + entry.size + "\0" + entry.modifiedAt;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = key.getBytes(Charsets.UTF_8);
            String digestName = Base64.encodeToString(digest.digest(bytes),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            int width = this.width;
            int height = this.height;
            // The requested width and height are in the name, so each box size is cached as its
            // own file.
            File thumbnail = new File(directory, digestName + "-" + width + "x" + height + ".jpg");
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Failures before this try, such as from checkAvailable or mkdirs, bypass the
                // mapping below and propagate as thrown.
                retriever.setDataSource(resolved.file.getAbsolutePath());
                String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long durationMs;
                Long parsed;
                // A missing, non-numeric or negative duration becomes 0; the video is opened for
                // this even when a cached thumbnail exists.
                if (durationText == null || (parsed = StringsKt.toLongOrNull(durationText)) == null
                        || (durationMs = parsed) < 0L) {
                    durationMs = 0L;
                }
                // Reuse a previously rendered thumbnail when one exists.
                if (!thumbnail.isFile() || thumbnail.length() <= 0L) {
                    // A negative time lets the retriever pick a representative frame, taken at the
                    // nearest sync frame.
                    Bitmap frame = retriever.getFrameAtTime(-1L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame == null) {
                        throw new SearchException("PREVIEW_UNAVAILABLE", "A video frame could not be decoded.");
                    }
                    Bitmap scaled = PreviewCache.scaleToFit(frame, width, height);
                    // Encoding into a .tmp sibling keeps a partly written JPEG from carrying the
                    // name the reuse check looks for.
                    File temp = new File(directory, thumbnail.getName() + ".tmp");
                    try {
                        FileOutputStream stream = new FileOutputStream(temp);
                        try {
                            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 86, stream)) {
                                throw new SearchException("PREVIEW_UNAVAILABLE",
                                        "The video thumbnail could not be encoded.");
                            }
                        } catch (Throwable failure) {
                            // Close the stream while keeping the original failure.
                            CloseableKt.closeFinally(stream, failure);
                            throw failure;
                        }
                        stream.close();
                        // If rename fails, the temp file is copied over the target with overwrite
                        // on, then removed.
                        if (!temp.renameTo(thumbnail)) {
                            FilesKt.copyTo(temp, thumbnail, true, ConstantsKt.DEFAULT_BUFFER_SIZE);
                            temp.delete();
                        }
                    } finally {
                        // The identity check stops one bitmap being recycled twice when scaled and
                        // frame are the same object.
                        if (scaled != frame && !scaled.isRecycled()) {
                            scaled.recycle();
                        }
                        if (!frame.isRecycled()) {
                            frame.recycle();
                        }
                        if (temp.exists()) {
                            temp.delete();
                        }
                    }
                }
                // Durations above Integer.MAX_VALUE milliseconds, about 24.8 days, are capped so
                // the int cast cannot wrap.
                long clampedDuration = durationMs > Integer.MAX_VALUE ? Integer.MAX_VALUE : durationMs;
                // The linked map keeps key order; width and height echo the constructor values,
                // not the scaled bitmap's size.
                return MapsKt.linkedMapOf(new Pair[] {
                        new Pair("cachePath", thumbnail.getAbsolutePath()),
                        new Pair("width", Integer.valueOf(width)),
                        new Pair("height", Integer.valueOf(height)),
                        new Pair("durationMs", Integer.valueOf((int) clampedDuration))
                });
            } catch (SearchException e) {
                // Caught first so an existing SearchException keeps its code rather than being
                // rewrapped by the generic branch.
                throw e;
            } catch (SecurityException e) {
                throw new SearchException("FILE_UNAVAILABLE", "The video is no longer readable.", e);
            } catch (OutOfMemoryError e) {
                throw new SearchException("PREVIEW_TOO_LARGE", "The video frame is too large to preview.", e);
            } catch (Exception e) {
                throw new SearchException("PREVIEW_UNAVAILABLE", "The video thumbnail could not be generated.", e);
            } finally {
                try {
                    // Release runs on every path, and its own errors are dropped so they cannot
                    // replace the result or the original failure.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions, such as a missing SHA-256 algorithm, leave invoke unchanged
            // though it declares none.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
