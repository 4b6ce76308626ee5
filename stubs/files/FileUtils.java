// Stand-in under the R8 name files.FileUtils: hands on to kotlin.io.FilesKt. R8 dropped copyTo's overwrite flag; it is
// true here, because the target may be a stale cache file.
package files;

import java.io.File;

import kotlin.io.FilesKt;

public final class FileUtils {
    private FileUtils() {
    }

    /** copyTo under another name. */
    public static File copy(File source, File target) {
        return FilesKt.copyTo(source, target, true, 8192);
    }

    public static File copyTo(File source, File target) {
        return FilesKt.copyTo(source, target, true, 8192);
    }

    public static boolean deleteRecursively(File file) {
        return FilesKt.deleteRecursively(file);
    }
}
