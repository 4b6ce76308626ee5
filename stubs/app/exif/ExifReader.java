// Stand-in under the R8 name app.exif.ExifReader: the same reader over the platform's android.media.ExifInterface as
// exif.ExifReader, with the rotation read as rotationDegrees().
package app.exif;

import java.io.File;
import java.io.IOException;

public final class ExifReader extends exif.ExifReader {
    public ExifReader(File file) throws IOException {
        super(file);
    }

    public float rotationDegrees() {
        return getRotationDegrees();
    }
}
