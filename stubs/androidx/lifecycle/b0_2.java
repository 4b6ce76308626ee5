// Stand-in under the R8 name androidx.lifecycle.b0_2: R8's outline of the platform's
// ThumbnailUtils.createImageThumbnail(file, size, null) (API 29).
package androidx.lifecycle;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Size;

import java.io.File;
import java.io.IOException;

public final class b0_2 {
    private b0_2() {
    }

    public static Bitmap b(File file, Size size) throws IOException {
        return ThumbnailUtils.createImageThumbnail(file, size, null);
    }
}
