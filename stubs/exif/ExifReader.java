// Stand-in under the R8 name exif.ExifReader (androidx ExifInterface as the code reads it): hands on to the platform's
// android.media.ExifInterface. The platform has no rotation/flip or double[] lat-long getters and keeps its date
// parser private, so those are worked out here from the Orientation tag, getLatLong(float[]) and the three date
// tags, as androidx's ExifInterface does.
package exif;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ExifReader {
    private static final Pattern NON_ZERO_TIME = Pattern.compile(".*[1-9].*");
    private final ExifInterface exif;

    public ExifReader(File file) throws IOException {
        this.exif = new ExifInterface(file);
    }

    public final String getTag(String tag) {
        return exif.getAttribute(tag);
    }

    public final int getOrientation() {
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    public final float getRotationDegrees() {
        switch (getOrientation()) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 90f;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180f;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 270f;
            default:
                return 0f;
        }
    }

    public final boolean isMirrored() {
        switch (getOrientation()) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return true;
            default:
                return false;
        }
    }

    /** Latitude and longitude, or null when the image has no GPS position. */
    public final double[] getLatLong() {
        float[] latLong = new float[2];
        if (!exif.getLatLong(latLong)) {
            return null;
        }
        // The platform fills floats, so each coordinate keeps only float precision, less than
        // androidx's getLatLong, which works in doubles throughout.
        return new double[] {latLong[0], latLong[1]};
    }

    /**
     * Milliseconds since the epoch of an EXIF date-time tag ("yyyy:MM:dd HH:mm:ss", local time read as UTC), moved by
     * its offset tag ("+hh:mm") and plus its sub-second tag; null when the date is missing, all zero or unparsable.
     */
    public static Long parseDateTime(String dateTime, String subSeconds, String offset) {
        if (dateTime == null || !NON_ZERO_TIME.matcher(dateTime).matches()) {
            return null;
        }
        try {
            Date date = utcFormat("yyyy:MM:dd HH:mm:ss").parse(dateTime, new ParsePosition(0));
            if (date == null) {
                date = utcFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime, new ParsePosition(0));
                if (date == null) {
                    return null;
                }
            }
            long millis = date.getTime();
            if (offset != null) {
                String sign = offset.substring(0, 1);
                int hours = Integer.parseInt(offset.substring(1, 3));
                int minutes = Integer.parseInt(offset.substring(4, 6));
                if (("+".equals(sign) || "-".equals(sign)) && ":".equals(offset.substring(3, 4)) && hours <= 14) {
                    millis += (hours * 60 + minutes) * 60 * 1000L * ("-".equals(sign) ? 1 : -1);
                }
            }
            if (subSeconds != null) {
                millis += parseSubSeconds(subSeconds);
            }
            return millis;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static long parseSubSeconds(String subSeconds) {
        try {
            int length = Math.min(subSeconds.length(), 3);
            long value = Long.parseLong(subSeconds.substring(0, length));
            for (int i = length; i < 3; i++) {
                value *= 10;
            }
            return value;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
