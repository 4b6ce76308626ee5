/*
 * Produces or reuses a cached JPEG thumbnail for an indexed image and returns a map with its cache
 * path and the requested size. The file name comes from a hash of the record's path, size and
 * modification time, plus the target size and a framing variant: face box, center crop or fit. On
 * a miss the image is decoded, framed, scaled, written to a temporary file and moved into place,
 * and bitmaps and the temporary file are cleaned up whether or not writing succeeds. Failures are
 * rethrown unchanged, with SearchException codes for the cases checked here.
 */
package app.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.Base64;
import android.util.Size;

import app.util.Transforms;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

public final class ThumbnailGenerator implements Function1 {
    public final int targetWidth;
    public final int targetHeight;
    public final boolean cropToFill;
    public final NormalizedFocusRect faceBox;
    public final PreviewCache cache;

    public ThumbnailGenerator(PreviewCache cache, NormalizedFocusRect faceBox, boolean cropToFill, int targetWidth, int targetHeight) {
        this.cache = cache;
        this.faceBox = faceBox;
        this.cropToFill = cropToFill;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            PreviewCache previewCache = this.cache;
            ResolvedIndexedFile resolvedIndexedFile = (ResolvedIndexedFile) obj;
            File resolvedFile = resolvedIndexedFile.file;
            // Availability is checked before the record's kind, so an unavailable cache fails
            // first even for files that are not images.
            previewCache.checkAvailable();
            IndexedFilePreviewRecord indexedFilePreviewRecord = resolvedIndexedFile.record;
            if (!PreviewCache.previewKind(indexedFilePreviewRecord).equals("image")) {
                throw new SearchException("PREVIEW_UNSUPPORTED", "This file does not have an image thumbnail.");
            }
            File dir = new File(previewCache.previewDir, "image-thumbnails");
            // mkdirs returns false when the directory already exists, so isDirectory is checked
            // before the cache is reported as unavailable.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new SearchException("PREVIEW_UNAVAILABLE", "The thumbnail cache is unavailable.");
            }
            // A NUL character separates path, size and modification time so that adjacent values
            // cannot run together into the same key; a change to any of the three yields a new
            // file name.
            StringBuilder keyBuilder = new StringBuilder();
            keyBuilder.append(indexedFilePreviewRecord.path);
            keyBuilder.append('\0');
            keyBuilder.append(indexedFilePreviewRecord.size);
            keyBuilder.append('\0');
            keyBuilder.append(indexedFilePreviewRecord.modifiedAt);
            String key = keyBuilder.toString();
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            byte[] bytes = key.getBytes(Charsets.UTF_8);
            // Flag 11 combines URL_SAFE, NO_WRAP and NO_PADDING, so the digest text can be used
            // directly in a file name.
            String hash = Base64.encodeToString(instance.digest(bytes), 11);
            StringBuilder nameBuilder = new StringBuilder();
            nameBuilder.append(hash);
            nameBuilder.append('-');
            nameBuilder.append(this.targetWidth);
            nameBuilder.append('x');
            nameBuilder.append(this.targetHeight);
            nameBuilder.append('-');
            NormalizedFocusRect normalizedFocusRect = this.faceBox;
            String variant;
            // A face box takes precedence over cropToFill; for a 256x256 center crop the name ends
            // in -256x256-crop.jpg.
            if (normalizedFocusRect != null) {
                variant = "face-v2-".concat(CollectionsKt.joinToString(CollectionsKt.listOf(new Double[]{Double.valueOf(normalizedFocusRect.left), Double.valueOf(normalizedFocusRect.top), Double.valueOf(normalizedFocusRect.right), Double.valueOf(normalizedFocusRect.bottom)}), "-", "", "", -1, "...", new Transforms(3)));
            } else if (this.cropToFill) {
                variant = "crop";
            } else {
                variant = "fit";
            }
            nameBuilder.append(variant);
            nameBuilder.append(".jpg");
            String fileName = nameBuilder.toString();
            File file = new File(dir, fileName);
            // A missing or zero-length file counts as a miss and is regenerated.
            if (!file.isFile() || file.length() <= 0L) {
                Bitmap bitmap;
                try {
                    // Face framing decodes the file with decodeOriented; the other variants try
                    // the MediaStore thumbnail at the target size first, then the platform
                    // thumbnailer on Android 10 and later, or a sampled decode on earlier
                    // versions.
                    if (this.faceBox != null) {
                        bitmap = PreviewCache.decodeOriented(resolvedFile);
                    } else {
                        int width = this.targetWidth;
                        int height = this.targetHeight;
                        Context context = previewCache.context;
                        String path = resolvedFile.getPath();
                        bitmap = MediaStoreThumbnails.loadThumbnail(context, path, width, height);
                        if (bitmap == null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                bitmap = ThumbnailUtils.createImageThumbnail(resolvedFile, new Size(width, height), null);
                            } else {
                                bitmap = PreviewCache.decodeSampled(resolvedFile, width, height);
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // Out-of-memory maps to PREVIEW_TOO_LARGE; every other exception maps to
                    // PREVIEW_UNAVAILABLE with the cause attached.
                    throw new SearchException("PREVIEW_TOO_LARGE", "The image is too large to preview.", e);
                } catch (Exception e) {
                    throw new SearchException("PREVIEW_UNAVAILABLE", "The image thumbnail could not be generated.", e);
                }
                if (bitmap == null) {
                    throw new SearchException("PREVIEW_UNAVAILABLE", "The image thumbnail could not be generated.");
                }
                Bitmap thumbnail;
                if (this.faceBox != null) {
                    if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                        throw new SearchException("PREVIEW_UNAVAILABLE", "The preview image has invalid dimensions.");
                    }
                    // Frame the face with some headroom, keeping the target aspect ratio.
                    double left = this.faceBox.left * ((double) bitmap.getWidth());
                    double top = this.faceBox.top * ((double) bitmap.getHeight());
                    double right = this.faceBox.right * ((double) bitmap.getWidth());
                    double bottom = this.faceBox.bottom * ((double) bitmap.getHeight());
                    // Face dimensions are floored at one pixel, which keeps the crop size positive
                    // for a degenerate box.
                    double faceWidth = right - left;
                    if (faceWidth < 1.0d) {
                        faceWidth = 1.0d;
                    }
                    double faceHeight = 1.0d;
                    if (!(bottom - top < 1.0d)) {
                        faceHeight = bottom - top;
                    }
                    double aspect = ((double) this.targetWidth) / this.targetHeight;
                    // The crop is 1.72 face heights tall or 1.3 face widths wide at the target
                    // aspect, whichever is larger: in a 1000x800 image with target 200x200 and box
                    // 0.4, 0.3, 0.6, 0.55, the face is 200x200 pixels and the crop is 344x344.
                    double cropHeight = Math.max(faceHeight * 1.72d, faceWidth * 1.3d / aspect);
                    double cropWidth = cropHeight * aspect;
                    // If the crop exceeds the bitmap, width and height shrink by the same factor,
                    // so the target aspect ratio is kept.
                    if (cropWidth > bitmap.getWidth()) {
                        double scale = bitmap.getWidth() / cropWidth;
                        cropWidth *= scale;
                        cropHeight = scale * cropHeight;
                    }
                    if (cropHeight > bitmap.getHeight()) {
                        double scale = bitmap.getHeight() / cropHeight;
                        cropWidth *= scale;
                        cropHeight = scale * cropHeight;
                    }
                    // The crop center sits a tenth of a face height below the face center; in the
                    // example it lies at (500, 360), which puts the top-left corner at (328, 188).
                    double centerY = faceHeight * 0.1d + (top + bottom) / 2.0d;
                    double cropLeft = (left + right) / 2.0d - cropWidth / 2.0d;
                    double maxLeft = bitmap.getWidth() - cropWidth;
                    // Clamping keeps the crop inside the bitmap, and the upper bound is floored at
                    // zero so coerceIn never gets an inverted range.
                    double clampedLeft = RangesKt.coerceIn(cropLeft, 0.0d, maxLeft < 0.0d ? 0.0d : maxLeft);
                    double maxTop = bitmap.getHeight() - cropHeight;
                    double clampedTop = RangesKt.coerceIn(centerY - cropHeight / 2.0d, 0.0d, maxTop < 0.0d ? 0.0d : maxTop);
                    int x = RangesKt.coerceIn(MathKt.roundToInt(clampedLeft), 0, bitmap.getWidth() - 1);
                    int y = RangesKt.coerceIn(MathKt.roundToInt(clampedTop), 0, bitmap.getHeight() - 1);
                    // The rounded width and height are limited to what remains right of x and
                    // below y, so createBitmap never reads past the edge.
                    Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, RangesKt.coerceIn(MathKt.roundToInt(cropWidth), 1, bitmap.getWidth() - x), RangesKt.coerceIn(MathKt.roundToInt(cropHeight), 1, bitmap.getHeight() - y));
                    if (cropped.getWidth() == this.targetWidth && cropped.getHeight() == this.targetHeight) {
                        thumbnail = cropped;
                    } else {
                        thumbnail = Bitmap.createScaledBitmap(cropped, this.targetWidth, this.targetHeight, true);
                    }
                    // createBitmap may return the source bitmap itself, so cropped is recycled
                    // here only when it is neither the source nor the thumbnail; the source is
                    // recycled in the finally block.
                    if (cropped != bitmap && cropped != thumbnail && !cropped.isRecycled()) {
                        cropped.recycle();
                    }
                } else if (this.cropToFill) {
                    thumbnail = PreviewCache.centerCrop(bitmap, this.targetWidth, this.targetHeight);
                } else {
                    if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                        throw new SearchException("PREVIEW_UNAVAILABLE", "The preview image has invalid dimensions.");
                    }
                    // Fit mode scales to fit within the target and never enlarges: 4000x3000 into
                    // 400x400 gives 400x300, while an image that is already small keeps its size
                    // and is reused as it is.
                    double scale = Math.min(((double) this.targetWidth) / bitmap.getWidth(), ((double) this.targetHeight) / bitmap.getHeight());
                    if (scale > 1.0d) {
                        scale = 1.0d;
                    }
                    int scaledWidth = MathKt.roundToInt(bitmap.getWidth() * scale);
                    if (scaledWidth < 1) {
                        scaledWidth = 1;
                    }
                    int scaledHeight = MathKt.roundToInt(bitmap.getHeight() * scale);
                    if (scaledHeight < 1) {
                        scaledHeight = 1;
                    }
                    if (scaledWidth == bitmap.getWidth() && scaledHeight == bitmap.getHeight()) {
                        thumbnail = bitmap;
                    } else {
                        thumbnail = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                    }
                }
                // The temporary file sits in the same directory, so when the rename succeeds the
                // final name appears only after the JPEG is fully written.
                File tempFile = new File(dir, file.getName() + ".tmp");
                try {
                    FileOutputStream stream = new FileOutputStream(tempFile);
                    try {
                        // JPEG quality is 84; a false return from compress becomes
                        // PREVIEW_UNAVAILABLE.
                        if (!thumbnail.compress(Bitmap.CompressFormat.JPEG, 84, stream)) {
                            throw new SearchException("PREVIEW_UNAVAILABLE", "The image thumbnail could not be encoded.");
                        }
                    } catch (Throwable t) {
                        // closeFinally closes the stream while keeping the original failure as the
                        // exception that is thrown.
                        CloseableKt.closeFinally(stream, t);
                        throw t;
                    }
                    stream.close();
                    // Fall back to copying when the rename fails.
                    if (!tempFile.renameTo(file)) {
                        FilesKt.copyTo(tempFile, file, true, ConstantsKt.DEFAULT_BUFFER_SIZE);
                        tempFile.delete();
                    }
                } finally {
                    // Runs on success and failure alike: the thumbnail is recycled if it is a
                    // separate bitmap, the decoded bitmap is always recycled, and any leftover
                    // temporary file is deleted.
                    if (thumbnail != bitmap && !thumbnail.isRecycled()) {
                        thumbnail.recycle();
                    }
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }
            }
            // The reported width and height are the requested target, even when fit mode wrote a
            // smaller image.
            Pair[] pairs = new Pair[3];
            pairs[0] = new Pair("cachePath", file.getAbsolutePath());
            pairs[1] = new Pair("width", Integer.valueOf(this.targetWidth));
            pairs[2] = new Pair("height", Integer.valueOf(this.targetHeight));
            return MapsKt.linkedMapOf(pairs);
        } catch (Throwable t) {
            // Every throwable, including the SearchException values above and checked exceptions
            // from MessageDigest or file I/O, propagates without wrapping.
            throw rethrow(t);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased to Throwable, so it always succeeds and the original object is
        // thrown.
        throw (T) thrown;
    }
}
