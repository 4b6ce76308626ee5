/*
 * Runs one of four item operations on demand, chosen by kind. Kind 0 is a search-engine call, kind
 * 1 builds a preview through the preview cache, and kind 2 makes a cached copy of an original
 * photo from the recently deleted area. Any other kind runs an activity callback against the
 * resolved indexed file. Kind 2 copies the photo's bytes unchanged into the app cache and reports
 * the path, with dimensions read from the image header. Every failure leaves invoke through
 * rethrow with its original type.
 */
package app.search;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.io.CloseableKt;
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
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RecentlyDeletedPreviewTask implements Function0 {
    /**
     * Any value other than 0, 1 or 2 takes the default branch.
     */
    public final int kind;
    public final MainActivity activity;
    public final String itemId;

    public RecentlyDeletedPreviewTask(MainActivity mainActivity, String str, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.itemId = str;
    }

    @Override
    public final Object invoke() {
        try {
            String str = this.itemId;
            MainActivity mainActivity = this.activity;
            switch (this.kind) {
                case 0: {
                    int requestCode = MainActivity.DEFAULT_FLAGS;
                    // Kind 0 passes the id straight to personPhotoManagement and returns whatever
                    // that call yields.
                    return mainActivity.getSearchEngine().personPhotoManagement(str);
                }
                case 1: {
                    PreviewCache manager = mainActivity.previewManager;
                    if (manager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("previewManager");
                        throw null;
                    }
                    manager.checkAvailable();
                    // Kind 1 needs the preview cache to be set and available before the search
                    // engine resolves the id for PreviewBuilder.
                    return (Map) manager.searchEngine.withResolvedIndexedFile(str, new PreviewBuilder(manager, 0));
                }
                case 2: {
                    // Cached copy of the original recently deleted photo
                    int requestCode = MainActivity.DEFAULT_FLAGS;
                    ConcurrentHashMap.KeySetView trackedIds = TrashedMediaScanner.trashedUris;
                    Context applicationContext = mainActivity.getApplicationContext();
                    // This path uses the same API level 30 floor and the same single-match rule as
                    // the thumbnail path in PreviewLoader.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        throw new SearchException("PREVIEW_UNSUPPORTED",
                                "\u7cfb\u7edf\u4e0d\u652f\u6301\u8bfb\u53d6\u6700\u8fd1\u5220\u9664\u3002");
                    }
                    List list = TrashedMediaScanner.filterTrashed(applicationContext, CollectionsKt.listOf(str));
                    Uri uri = list.size() == 1 ? (Uri) list.get(0) : null;
                    if (uri == null) {
                        throw new SearchException("FILE_UNAVAILABLE",
                                "\u7167\u7247\u5df2\u4e0d\u5728\u6700\u8fd1\u5220\u9664\u4e2d\u3002");
                    }
                    // Full copies are kept in their own directory, apart from the scaled
                    // thumbnails.
                    File dir = new File(applicationContext.getCacheDir(), "recently-deleted-previews");
                    if (!dir.mkdirs() && !dir.isDirectory()) {
                        throw new SearchException("PREVIEW_UNAVAILABLE", "\u539f\u56fe\u7f13\u5b58\u4e0d\u53ef\u7528\u3002");
                    }
                    // The extension follows the MIME type: HEIC and HEIF both map to heic, webp,
                    // gif and png keep their own, and unknown or null types fall back to jpg. Only
                    // the name depends on the type, so a jpg-named file can hold other image
                    // bytes.
                    String type = applicationContext.getContentResolver().getType(uri);
                    String extension;
                    if (type != null) {
                        switch (type) {
                            case "image/heic":
                                extension = "heic";
                                break;
                            case "image/heif":
                                extension = "heic";
                                break;
                            case "image/webp":
                                extension = "webp";
                                break;
                            case "image/gif":
                                extension = "gif";
                                break;
                            case "image/png":
                                extension = "png";
                                break;
                            default:
                                extension = "jpg";
                                break;
                        }
                    } else {
                        extension = "jpg";
                    }
                    // The name is the id's hash in signed hex plus the extension, so each id has
                    // one cached original regardless of requested size.
                    File cacheFile = new File(dir, AppHelpers.concatThree(Integer.toString(str.hashCode(), CharsKt.checkRadix(16)), ".", extension));
                    // The copy is reused when present and non-empty; otherwise it is fetched again
                    // from the content resolver.
                    if (!cacheFile.isFile() || cacheFile.length() <= 0L) {
                        File tmpFile = new File(dir, cacheFile.getName() + ".tmp");
                        try {
                            InputStream stream = applicationContext.getContentResolver().openInputStream(uri);
                            // A null stream from openInputStream becomes PREVIEW_UNAVAILABLE, and
                            // the finally below still removes any temporary file.
                            if (stream == null) {
                                throw new SearchException("PREVIEW_UNAVAILABLE",
                                        "\u65e0\u6cd5\u8bfb\u53d6\u6700\u8fd1\u5220\u9664\u7684\u539f\u59cb\u7167\u7247\u3002");
                            }
                            try {
                                FileOutputStream output = new FileOutputStream(tmpFile);
                                try {
                                    ByteStreamsKt.copyTo(stream, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                                } catch (Throwable t) {
                                    // The output is closed before the input, and each catch
                                    // rethrows the original Throwable after closeFinally.
                                    CloseableKt.closeFinally(output, t);
                                    throw t;
                                }
                                output.close();
                            } catch (Throwable t) {
                                CloseableKt.closeFinally(stream, t);
                                throw t;
                            }
                            stream.close();
                            // The copy is renamed into place only after both streams have closed.
                            // If the rename fails, the temporary file overwrites the cache name
                            // and is then deleted.
                            if (!tmpFile.renameTo(cacheFile)) {
                                FilesKt.copyTo(tmpFile, cacheFile, true, ConstantsKt.DEFAULT_BUFFER_SIZE);
                                tmpFile.delete();
                            }
                        } catch (SearchException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new SearchException("PREVIEW_UNAVAILABLE",
                                    "\u65e0\u6cd5\u8bfb\u53d6\u6700\u8fd1\u5220\u9664\u7684\u539f\u59cb\u7167\u7247\u3002", e);
                        } finally {
                            // Removes the temporary file after any failure and after a copy whose
                            // delete did not succeed.
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                            }
                        }
                    }
                    // Read only the image bounds of the cached copy.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, no pixels are decoded; only outWidth and
                    // outHeight are filled in.
                    BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                    Pair pathEntry = new Pair("cachePath", cacheFile.getAbsolutePath());
                    int outWidth = options.outWidth;
                    // When the header cannot be decoded, the platform leaves -1 in the out fields,
                    // and that is reported as 0. A corrupt file therefore yields width 0 and
                    // height 0.
                    Integer width = outWidth < 0 ? 0 : outWidth;
                    Pair widthEntry = new Pair("width", width);
                    int outHeight = options.outHeight;
                    Integer height = outHeight >= 0 ? outHeight : 0;
                    Pair[] entries = new Pair[3];
                    entries[0] = pathEntry;
                    entries[1] = widthEntry;
                    entries[2] = new Pair("height", height);
                    return MapsKt.mapOf(entries);
                }
                default: {
                    int requestCode = MainActivity.DEFAULT_FLAGS;
                    // The default branch runs MainActivityCallback with argument 1 against the
                    // indexed file the search engine resolves for the id.
                    return (Map) mainActivity.getSearchEngine().withResolvedIndexedFile(str, new MainActivityCallback(mainActivity, 1));
                }
            }
        } catch (Throwable thrown) {
            // As in PreviewLoader, the original throwable leaves unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure removes the cast at runtime, so the caught throwable propagates with its own
        // type.
        throw (T) thrown;
    }
}
