// Stand-in under the R8 name c0.g_2 (androidx ExifInterface): the reader over the platform's android.media.ExifInterface
// of exif.ExifReader, under R8's member names: c = attribute, d = orientation, n = rotation degrees, s = mirrored,
// v = parse of a date-time tag with its sub-second and offset tags.
package c0;

import java.io.File;
import java.io.IOException;

import exif.ExifReader;

public final class g_2 extends ExifReader {
    public g_2(File file) throws IOException {
        super(file);
    }

    public String c(String tag) {
        return getTag(tag);
    }

    public int d() {
        return getOrientation();
    }

    public float n() {
        return getRotationDegrees();
    }

    public boolean s() {
        return isMirrored();
    }

    public static Long v(String dateTime, String subSeconds, String offset) {
        return parseDateTime(dateTime, subSeconds, offset);
    }
}
