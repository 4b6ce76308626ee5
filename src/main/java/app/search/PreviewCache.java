/*
 * Manages on-disk preview files and preview sessions for indexed files. The constructor gives each
 * instance a random subdirectory under the app cache's "file_previews" folder and deletes sibling
 * directories older than a day. Static helpers decode, orient, sample, scale and crop bitmaps, run
 * PdfRenderer work while turning its failures into SearchException codes, and write a rendered PDF
 * page to a PNG file. openPreview resolves a path, or the path of a session looked up by token,
 * through the search engine. checkNotStale and previewKind validate and classify the resolved
 * IndexedFilePreviewRecord.
 */
package app.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import kotlin.io.CloseableKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.math.MathKt;

import kotlin.collections.SetsKt;
import exif.ExifReader;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import io.quaveria.offlinefilesearch.LocalFileSearchEngine;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public final class PreviewCache {
    /**
     * Lowercase entries; previewKind lowercases extensions with Locale.ROOT before checking them.
     */
    public static final Set<String> IMAGE_EXTENSIONS = SetsKt.setOf(new String[]{"jpg", "jpeg", "png", "webp", "heic", "heif", "bmp", "gif"});
    public static final Set<String> VIDEO_EXTENSIONS = search.ImageAnalyzer.videoExtensions;
    public static final Set<String> AUDIO_EXTENSIONS = SetsKt.setOf(new String[]{"mp3", "m4a", "aac", "wav", "flac", "ogg", "opus", "amr"});
    /**
     * Matched against a record's contentSource, not its extension or MIME type.
     */
    public static final Set<String> TEXT_TYPES = SetsKt.setOf(new String[]{"plain_text", "plain_text_partial", "office_xml", "office_xml_partial"});
    public static final SecureRandom RANDOM = new SecureRandom();
    public final LocalFileSearchEngine searchEngine;
    public final Context context;
    /**
     * Keyed by stream token. Because the map is access-ordered, even get() reorders entries, so
     * reads must hold the map's lock too.
     */
    public final LinkedHashMap<String, PreviewSession> sessions;
    /**
     * Volatile so that a shutdown set on one thread is seen by checkAvailable on every other
     * thread.
     */
    public volatile boolean shutdown;
    public final File previewDir;

    public PreviewCache(Context context, LocalFileSearchEngine engine) {
        this.searchEngine = engine;
        this.context = context.getApplicationContext();
        // access-ordered map
        this.sessions = new LinkedHashMap<>(16, 0.75f, true);
        // Shared by all instances; each instance writes only into its own randomly named child.
        File rootDir = new File(this.context.getCacheDir(), "file_previews");
        // 24 random bytes encode to exactly 32 Base64 characters, so no padding is ever dropped.
        byte[] tokenBytes = new byte[24];
        RANDOM.nextBytes(tokenBytes);
        // URL-safe, unpadded, without line wraps
        String encodedPreviewDir = Base64.encodeToString(tokenBytes, 11);
        this.previewDir = new File(rootDir, encodedPreviewDir);
        // remove preview directories older than one day
        long oneDayAgoMillis = System.currentTimeMillis() - 86400000L;
        // Null when the root folder does not exist yet, for example on first use. The new
        // previewDir is not created until after this loop, so it can never be deleted here.
        File[] staleDirs = rootDir.listFiles();
        if (staleDirs != null) {
            for (File child : staleDirs) {
                if (child.isDirectory() && child.lastModified() < oneDayAgoMillis) {
                    // A directory that cannot be deleted is skipped so construction still
                    // succeeds.
                    try {
                        FilesKt.deleteRecursively(child);
                    } catch (Exception e) {
                    }
                }
            }
        }
        // mkdirs returns false when the directory already exists, so isDirectory accepts that case
        // before treating it as a failure.
        if (!this.previewDir.mkdirs() && !this.previewDir.isDirectory()) {
            throw new IllegalStateException("The preview cache could not be created.");
        }
    }

    /**
     * Scales by the larger of the two ratios so the image covers the whole target, then cuts out
     * the middle. Example: 400x200 to 100x100 gives scale max(0.25, 0.5) = 0.5, a 200x100 bitmap,
     * left 50, top 0.
     */
    public static Bitmap centerCrop(Bitmap bitmap, int width, int height) throws SearchException {
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            throw new SearchException("PREVIEW_UNAVAILABLE", "The preview image has invalid dimensions.");
        }
        double scale = Math.max((double) width / ((double) bitmap.getWidth()), (double) height / ((double) bitmap.getHeight()));
        int scaledWidth = MathKt.roundToInt(((double) bitmap.getWidth()) * scale);
        // Rounding can land one pixel short of the target; raising it to the target keeps the crop
        // rectangle inside the bitmap.
        int targetWidth = scaledWidth >= width ? scaledWidth : width;
        int scaledHeight = MathKt.roundToInt(((double) bitmap.getHeight()) * scale);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, scaledHeight >= height ? scaledHeight : height, true);
        int left = (scaledBitmap.getWidth() - width) / 2;
        int top = 0;
        if (left < 0) {
            left = 0;
        }
        int offsetY = (scaledBitmap.getHeight() - height) / 2;
        if (offsetY >= 0) {
            top = offsetY;
        }
        Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, left, top, width, height);
        // Recycles only a distinct intermediate bitmap; the scaled bitmap may be the caller's own
        // bitmap or the crop result.
        if (!(scaledBitmap == bitmap || scaledBitmap == croppedBitmap || scaledBitmap.isRecycled())) {
            scaledBitmap.recycle();
        }
        return croppedBitmap;
    }

    /**
     * Scales the bitmap down to fit inside width x height, keeping its aspect ratio; it is never
     * enlarged. When the size does not change the same bitmap is returned, so callers compare by
     * identity before recycling.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height) throws SearchException {
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            throw new SearchException("PREVIEW_UNAVAILABLE", "The preview image has invalid dimensions.");
        }
        // Example: 3000x2000 into 1000x1000 gives min(0.333, 0.5) = 0.333 and a 1000x667 result.
        // The floor of 1 pixel below covers very thin images.
        double scale = Math.min(Math.min((double) width / bitmap.getWidth(), (double) height / bitmap.getHeight()), 1.0d);
        int scaledWidth = Math.max(1, MathKt.roundToInt(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(1, MathKt.roundToInt(bitmap.getHeight() * scale));
        if (scaledWidth == bitmap.getWidth() && scaledHeight == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    /**
     * Reads only the bounds first and returns null if the file cannot be decoded. It then doubles
     * the sample size while the longest side halved again stays at least 1200. Example: for 5000
     * px the sizes checked are 2500 and 1250, then 625 stops it at 4, so the longest side is about
     * 1250.
     */
    public static Bitmap decodeOriented(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= 1200) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        // RGB_565 uses half the memory of ARGB_8888 but drops transparency.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap decodedBitmap = BitmapFactory.decodeFile(file.getPath(), decodeOptions);
        if (decodedBitmap == null) {
            return null;
        }
        try {
            ExifReader exifReader = new ExifReader(file);
            float rotationDegrees = exifReader.getRotationDegrees();
            boolean mirrored = exifReader.isMirrored();
            if (rotationDegrees == 0.0f && !mirrored) {
                return decodedBitmap;
            }
            Matrix matrix = new Matrix();
            // postScale then postRotate mirrors first and rotates second; swapping them would
            // change which way a mirrored image ends up turned.
            if (mirrored) {
                matrix.postScale(-1.0f, 1.0f);
            }
            if (rotationDegrees != 0.0f) {
                matrix.postRotate(rotationDegrees);
            }
            Bitmap orientedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
            if (!(orientedBitmap == decodedBitmap || decodedBitmap.isRecycled())) {
                decodedBitmap.recycle();
            }
            return orientedBitmap;
        } catch (Exception e) {
            return decodedBitmap;
        }
    }

    /**
     * Picks the largest power-of-two sample that keeps both sides at or above the minimums,
     * without EXIF orientation. Example: 4000x3000 with 500x500 stops at 4, giving 1000x750,
     * because 8 would give a height of 375.
     */
    public static Bitmap decodeSampled(File file, int minWidth, int minHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= minWidth && options.outHeight / (sampleSize * 2) >= minHeight) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(file.getPath(), decodeOptions);
    }

    /**
     * Opens the file read-only, passes a PdfRenderer to the callback and closes the renderer
     * afterwards. Each failure is turned into a SearchException with a code the caller can report.
     */
    public static <T> T withPdfRenderer(File file, Function1<PdfRenderer, T> function) throws SearchException {
        ParcelFileDescriptor descriptor = null;
        try {
            try {
                // read-only
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer pdfRenderer = new PdfRenderer(descriptor);
                T result;
                try {
                    result = function.invoke(pdfRenderer);
                } catch (Throwable e) {
                    // closeFinally closes the renderer and attaches any close error to the
                    // original throwable.
                    AutoCloseableKt.closeFinally(pdfRenderer, e);
                    throw e;
                }
                AutoCloseableKt.closeFinally(pdfRenderer, null);
                return result;
            } catch (SearchException searchException) {
                throw searchException;
            } catch (SecurityException e) {
                throw new SearchException("PDF_PASSWORD_REQUIRED", "The PDF is password protected or uses unsupported security.", e);
            } catch (OutOfMemoryError e2) {
                throw new SearchException("PREVIEW_TOO_LARGE", "The PDF page is too large to preview.", e2);
            } catch (IOException e3) {
                throw new SearchException("PDF_MALFORMED", "The PDF could not be read.", e3);
            } catch (IllegalArgumentException e4) {
                throw new SearchException("PDF_MALFORMED", "The PDF is not a supported document.", e4);
            } catch (RuntimeException e5) {
                throw new SearchException("PDF_MALFORMED", "The PDF could not be rendered.", e5);
            }
        } catch (Throwable failure) {
            // Runs for every failure, including a failure inside the PdfRenderer constructor, and
            // then rethrows the mapped exception.
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (Exception e6) {
                }
            }
            throw failure;
        }
    }

    /**
     * A non-blank token selects a session whose path replaces the given path, and an unknown token
     * throws SESSION_EXPIRED. A blank token counts as absent. A null path without a session
     * becomes an empty string before the engine resolves it.
     */
    public final ExternalOpenRequest openPreview(String path, String streamToken, boolean allowOpening) throws SearchException {
        checkAvailable();
        PreviewSession session = null;
        if (streamToken != null) {
            if (StringsKt.isBlank(streamToken)) {
                streamToken = null;
            }
            if (streamToken != null) {
                session = findSession(streamToken);
            }
        }
        if (session != null) {
            path = session.path;
        } else if (path == null) {
            path = "";
        }
        ShareGrantFunction resolver = new ShareGrantFunction(session, this, allowOpening);
        return (ExternalOpenRequest) this.searchEngine.withResolvedIndexedFile(path, resolver);
    }

    public final void checkAvailable() throws SearchException {
        // isInterrupted does not clear the flag, so a cancelled worker fails fast here and still
        // keeps its interrupt status.
        if (this.shutdown || Thread.currentThread().isInterrupted()) {
            throw new SearchException("PREVIEW_UNAVAILABLE", "The preview service is unavailable.");
        }
    }

    public final PreviewSession findSession(String str) throws SearchException {
        // Whitespace-only identifiers count as blank.
        if (StringsKt.isBlank(str)) {
            throw new SearchException("INVALID_PREVIEW_ID", "A preview identifier is required.");
        }
        PreviewSession previewSession;
        synchronized (this.sessions) {
            previewSession = this.sessions.get(str);
        }
        if (previewSession != null) {
            return previewSession;
        }
        throw new SearchException("SESSION_EXPIRED", "The preview session has expired.");
    }

    public static void checkNotStale(PreviewSession previewSession, IndexedFilePreviewRecord indexedFilePreviewRecord) throws SearchException {
        // A file counts as the same only if its path, size and modification time all match the
        // session; any difference throws INDEX_STALE.
        if (!indexedFilePreviewRecord.path.equals(previewSession.path) || indexedFilePreviewRecord.size != previewSession.size || indexedFilePreviewRecord.modifiedAt != previewSession.modifiedAt) {
            throw new SearchException("INDEX_STALE", "The file changed after the preview was opened.");
        }
    }

    /**
     * The checks run in order pdf, image, video, audio, then text by content source, else
     * "details". Example: an "ogg" file with MIME type "video/ogg" is classed as "video" because
     * video is checked before audio.
     */
    public static String previewKind(IndexedFilePreviewRecord indexedFilePreviewRecord) {
        String lowerCase = indexedFilePreviewRecord.extension.toLowerCase(Locale.ROOT);
        String lowerCase2 = indexedFilePreviewRecord.mimeType.toLowerCase(Locale.ROOT);
        if (lowerCase.equals("pdf") || lowerCase2.equals("application/pdf")) {
            return "pdf";
        }
        if (lowerCase2.startsWith("image/") || IMAGE_EXTENSIONS.contains(lowerCase)) {
            return "image";
        }
        if (lowerCase2.startsWith("video/") || VIDEO_EXTENSIONS.contains(lowerCase)) {
            return "video";
        }
        if (lowerCase2.startsWith("audio/") || AUDIO_EXTENSIONS.contains(lowerCase)) {
            return "audio";
        }
        return TEXT_TYPES.contains(indexedFilePreviewRecord.contentSource) ? "text" : "details";
    }

    public static void renderPdfPage(PdfRenderer.Page page, int width, int height, File file) throws SearchException {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            throw new SearchException("PREVIEW_TOO_LARGE", "The PDF page is too large to preview.", e);
        }
        try {
            // -1 is opaque white, so transparent page areas come out white rather than black.
            bitmap.eraseColor(-1);
            // Null clip and transform fit the page to the whole bitmap; mode 1 is
            // PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY.
            page.render(bitmap, null, null, 1);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                        throw new IOException("Bitmap compression failed");
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(fileOutputStream, th);
                    throw th;
                }
                fileOutputStream.close();
            } catch (IOException e) {
                // Removes a partly written file so that no broken preview remains in the cache.
                file.delete();
                throw new SearchException("PREVIEW_UNAVAILABLE", "The PDF preview could not be cached.", e);
            }
        } finally {
            // The bitmap is always recycled here, after it has been written or the write has
            // failed.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
