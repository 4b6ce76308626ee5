/*
 * Produces one preview result on demand, taking one of four paths by kind: an indexed-file
 * thumbnail, a text chunk, a cached JPEG thumbnail of a photo in the recently deleted area, or a
 * rendered PDF page. Three of the paths check that the activity's preview cache is set and
 * available, then hand a task object to its search engine, which resolves the item and returns a
 * map. The recently deleted path instead reads through the platform content resolver and keeps a
 * file cache under the app cache directory. Every failure leaves invoke through rethrow with its
 * original type.
 */
package app.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Size;

import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import io.quaveria.offlinefilesearch.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PreviewLoader implements Function0 {
    /**
     * Chooses the path: 0, 1 and 2 work as marked below, and any other value, not only 3, takes
     * the PDF path.
     */
    public final int kind;
    public final MainActivity activity;
    public final String itemId;
    /**
     * Its meaning depends on kind: thumbnail width for 0 and 2, character offset for 1, and page
     * index for the PDF path.
     */
    public final int offset;
    /**
     * Likewise, this is the thumbnail height for 0 and 2, the maximum character count for 1, and
     * the rendered page size for the PDF path.
     */
    public final int maxSize;

    public PreviewLoader(MainActivity activity, String itemId, int offset, int maxSize, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.itemId = itemId;
        this.offset = offset;
        this.maxSize = maxSize;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    // Thumbnail of an indexed file
                    PreviewCache manager = this.activity.previewManager;
                    // An unset preview cache fails here with Kotlin's uninitialized-property
                    // exception, before any work starts.
                    if (manager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("previewManager");
                        throw null;
                    }
                    String str = this.itemId;
                    manager.checkAvailable();
                    // Both sides are clamped to 80..1024, so a request of 40 by 5000 becomes 80 by
                    // 1024.
                    int width = RangesKt.coerceIn(this.offset, 80, 1024);
                    int height = RangesKt.coerceIn(this.maxSize, 80, 1024);
                    return (Map) manager.searchEngine.withResolvedIndexedFile(str, new VideoThumbnailTask(manager, width, height));
                }
                case 1: {
                    // Text chunk of an indexed file
                    PreviewCache manager2 = this.activity.previewManager;
                    if (manager2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("previewManager");
                        throw null;
                    }
                    String str2 = this.itemId;
                    manager2.checkAvailable();
                    int textOffset = this.offset;
                    // Only negative offsets are rejected here; an offset past the end is passed on
                    // to the engine.
                    if (textOffset < 0) {
                        throw new SearchException("INVALID_ARGUMENT", "The text offset must not be negative.");
                    }
                    // Clamping to 1..32768 turns 0 into 1 and 100000 into 32768, so at least one
                    // character and at most 32768 are requested.
                    int maxChars = RangesKt.coerceIn(this.maxSize, 1, 32768);
                    PreviewSession session = manager2.findSession(str2);
                    return (Map) manager2.searchEngine.withResolvedIndexedTextChunk(session.path, textOffset, maxChars,
                            new TextChunkReader(manager2, session, textOffset));
                }
                case 2: {
                    // Cached JPEG thumbnail of a recently deleted photo
                    int requestCode = MainActivity.DEFAULT_FLAGS;
                    ConcurrentHashMap.KeySetView trackedIds = TrashedMediaScanner.trashedUris;
                    Context applicationContext = this.activity.getApplicationContext();
                    String str = this.itemId;
                    // The recently deleted area is read only from API level 30
                    // (Build.VERSION_CODES.R) onward; older releases get PREVIEW_UNSUPPORTED.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        throw new SearchException("PREVIEW_UNSUPPORTED",
                                "\u7cfb\u7edf\u4e0d\u652f\u6301\u8bfb\u53d6\u6700\u8fd1\u5220\u9664\u3002");
                    }
                    List list = TrashedMediaScanner.filterTrashed(applicationContext, CollectionsKt.listOf(str));
                    // The id must resolve to exactly one trashed entry. Zero results and several
                    // results are both reported as FILE_UNAVAILABLE.
                    Uri uri = list.size() == 1 ? (Uri) list.get(0) : null;
                    if (uri == null) {
                        throw new SearchException("FILE_UNAVAILABLE",
                                "\u7167\u7247\u5df2\u4e0d\u5728\u6700\u8fd1\u5220\u9664\u4e2d\u3002");
                    }
                    int width = RangesKt.coerceIn(this.offset, 96, 2048);
                    int height = RangesKt.coerceIn(this.maxSize, 96, 2048);
                    File dir = new File(applicationContext.getCacheDir(), "recently-deleted-thumbnails");
                    // mkdirs returns false when the directory already exists, so the isDirectory
                    // check tells that case apart from a real failure.
                    if (!dir.mkdirs() && !dir.isDirectory()) {
                        throw new SearchException("PREVIEW_UNAVAILABLE",
                                "\u7f29\u7565\u56fe\u7f13\u5b58\u4e0d\u53ef\u7528\u3002");
                    }
                    // The name is the id's hash in signed hex plus the size, so hash -1000 at 200
                    // by 300 gives "-3e8-200x300.jpg". Each size gets its own file.
                    File cacheFile = new File(dir, Integer.toString(str.hashCode(), CharsKt.checkRadix(16)) + "-" + width + "x" + height + ".jpg");
                    // A missing or zero-length file is rebuilt. An existing non-empty file is
                    // returned without touching the content resolver.
                    if (!cacheFile.isFile() || cacheFile.length() <= 0L) {
                        Bitmap bitmap;
                        try {
                            bitmap = PlatformApi.loadThumbnail(applicationContext.getContentResolver(), uri,
                                    new Size(width, height));
                        } catch (Exception e) {
                            throw new SearchException("PREVIEW_UNAVAILABLE",
                                    "\u65e0\u6cd5\u8bfb\u53d6\u6700\u8fd1\u5220\u9664\u7684\u7167\u7247\u3002", e);
                        }
                        // The JPEG is written under a temporary name first, so a failed compress
                        // never leaves a partial file under the name the length check above would
                        // accept.
                        File tmpFile = new File(dir, cacheFile.getName() + ".tmp");
                        try {
                            FileOutputStream stream = new FileOutputStream(tmpFile);
                            try {
                                // Quality is 88 on a 0..100 scale. A false return from compress
                                // becomes PREVIEW_UNAVAILABLE, and the catch below closes the
                                // stream.
                                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream)) {
                                    throw new SearchException("PREVIEW_UNAVAILABLE",
                                            "\u65e0\u6cd5\u751f\u6210\u7167\u7247\u7f29\u7565\u56fe\u3002");
                                }
                            } catch (Throwable t) {
                                // The original Throwable is rethrown after closeFinally is called with the
                                // stream.
                                CloseableKt.closeFinally(stream, t);
                                throw t;
                            }
                            stream.close();
                            // If the rename fails, the temporary file is copied over the cache
                            // name with overwrite on and then removed.
                            if (!tmpFile.renameTo(cacheFile)) {
                                FilesKt.copyTo(tmpFile, cacheFile, true, ConstantsKt.DEFAULT_BUFFER_SIZE);
                                tmpFile.delete();
                            }
                        } finally {
                            // This runs on success and on failure, so the bitmap is always
                            // recycled and no temporary file outlives the call.
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                            }
                        }
                    }
                    // The reported size is the clamped one that named the file, not dimensions
                    // read back from the bitmap.
                    Pair[] entries = new Pair[3];
                    entries[0] = new Pair("cachePath", cacheFile.getAbsolutePath());
                    Integer widthValue = width;
                    entries[1] = new Pair("width", widthValue);
                    Integer heightValue = height;
                    entries[2] = new Pair("height", heightValue);
                    return MapsKt.mapOf(entries);
                }
                default: {
                    // Rendered page of a PDF file
                    PreviewCache manager3 = this.activity.previewManager;
                    if (manager3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("previewManager");
                        throw null;
                    }
                    String str3 = this.itemId;
                    manager3.checkAvailable();
                    int i = this.offset;
                    // Only negative page numbers are rejected here; this method checks no upper
                    // bound.
                    if (i < 0) {
                        throw new SearchException("PAGE_OUT_OF_RANGE", "The PDF page number is invalid.");
                    }
                    PreviewSession findSession = manager3.findSession(str3);
                    // The session kind must equal "pdf" exactly, case-sensitive; any other kind
                    // gets PREVIEW_UNSUPPORTED.
                    if (!findSession.kind.equals("pdf")) {
                        throw new SearchException("PREVIEW_UNSUPPORTED", "This file does not have a PDF preview.");
                    }
                    // The page size is clamped to 256..2048, so 100 becomes 256 and 4000 becomes
                    // 2048.
                    int pageSize = RangesKt.coerceIn(this.maxSize, 256, 2048);
                    return (Map) manager3.searchEngine.withResolvedIndexedFile(findSession.path,
                            new PreviewRenderFunction(manager3, findSession, i, pageSize));
                }
            }
        } catch (Throwable thrown) {
            // Function0.invoke declares no checked exceptions, so every throwable, SearchException
            // included, leaves through rethrow unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type only lets call sites write throw rethrow(...).
        throw (T) thrown;
    }
}
