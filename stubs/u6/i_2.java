// Stand-in under the R8 name u6.i_2: hands on to kotlin.io.FilesKt (copyTo, deleteRecursively, extension). R8 folded
// copyTo's overwrite flag; it is true, since the target may be a stale cache file.
package u6;

import java.io.File;

import kotlin.io.FilesKt;

public final class i_2 {
    private i_2() {
    }

    public static File a(File source, File target) {
        return FilesKt.copyTo(source, target, true, 8192);
    }

    public static boolean b(File file) {
        return FilesKt.deleteRecursively(file);
    }

    public static String c(File file) {
        return FilesKt.getExtension(file);
    }
}
