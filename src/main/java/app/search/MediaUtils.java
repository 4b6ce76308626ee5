/*
 * Static helpers with no shared state: a closeness test for two packed-RGB pixel arrays, a
 * deduplicated list of microsecond timestamps derived from a millisecond duration, and a bounded
 * target size for a width and height. VIDEO_EXTENSIONS is a fixed set of lowercase extensions.
 */
package app.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public abstract class MediaUtils {
    public static final Set VIDEO_EXTENSIONS = SetsKt.setOf(new String[]{"mp4", "m4v", "mkv", "webm", "avi", "mov", "3gp", "ts"});

    public static boolean isSimilarImage(int[] pixels, int[] otherPixels) {
        if (pixels.length == 0 || pixels.length != otherPixels.length) {
            return false;
        }
        long totalDifference = 0;
        int closeCount = 0;
        for (int index = 0; index < pixels.length; index++) {
            int pixel = pixels[index];
            int otherPixel = otherPixels[index];
            // Sums the absolute red, green and blue differences of pixels packed as 0xAARRGGBB,
            // ignoring alpha, which gives 0 to 765 per pixel; a pixel counts as close at 36 or
            // less.
            int difference = (Math.abs(((pixel >> 16) & 255) - ((otherPixel >> 16) & 255)) + Math.abs(((pixel >> 8) & 255) - ((otherPixel >> 8) & 255))) + Math.abs((pixel & 255) - (otherPixel & 255));
            totalDifference += (long) difference;
            if (difference <= 36) {
                closeCount++;
            }
        }
        // Mean per-channel difference and share of nearly identical pixels.
        double meanDifference = totalDifference / (pixels.length * 3.0d);
        double closeRatio = ((double) closeCount) / pixels.length;
        // Both limits must hold: for 100 pixels each off by 2 per channel, the mean is 2 and every
        // pixel is close, so the images match.
        return meanDifference <= 8.0d && closeRatio >= 0.88d;
    }

    public static List buildSampleTimes(long durationMs) {
        long lastMs = 0L;
        Long zero = 0L;
        if (durationMs < 0L) {
            durationMs = 0L;
        }
        // A zero or negative duration yields 1000 ms then 0 ms, that is [1000000, 0] microseconds.
        if (durationMs == 0L) {
            Iterable times = CollectionsKt.listOf(new Long[]{1000L, zero});
            ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(times, 10));
            for (Number number : (Iterable<Number>) times) {
                long value = number.longValue();
                // Milliseconds to microseconds, saturating on overflow.
                list.add(Long.valueOf(value > 9223372036854775L ? Long.MAX_VALUE : value * 1000L));
            }
            return list;
        }
        long beforeEnd = durationMs - 1L;
        if (beforeEnd >= 0L) {
            lastMs = beforeEnd;
        }
        // The first time is clamped to the last millisecond before the end, and the linked set
        // drops a duplicate zero: 5000 ms gives [1000000, 0], 500 ms gives [499000, 0], and 1 ms
        // gives [0].
        Iterable times = SetsKt.linkedSetOf(new Long[]{1000L <= lastMs ? 1000L : lastMs, zero});
        ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(times, 10));
        for (Number number : (Iterable<Number>) times) {
            long value = number.longValue();
            list.add(Long.valueOf(value > 9223372036854775L ? Long.MAX_VALUE : value * 1000L));
        }
        return CollectionsKt.toList(CollectionsKt.toMutableSet(list));
    }

    public static kotlin.Pair scaledSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return new kotlin.Pair(Integer.valueOf(1280), Integer.valueOf(720));
        }
        // Caps the longest side at 1280 and the area at 1.5 million pixels and never upscales:
        // 4000x3000 becomes 1280x960, while 2000x2000 first becomes 1280x1280, exceeds the area
        // cap and ends at 1224x1224.
        double min = Math.min(1.0d, 1280.0d / ((double) Math.max(width, height)));
        double area = (double) width * (double) height * min * min;
        if (area > 1500000.0d) {
            min *= Math.sqrt(1500000.0d / area);
        }
        int scaledWidth = (int) (((double) width) * min);
        if (scaledWidth < 1) {
            scaledWidth = 1;
        }
        int scaledHeight = (int) (((double) height) * min);
        if (scaledHeight < 1) {
            scaledHeight = 1;
        }
        return new kotlin.Pair(Integer.valueOf(scaledWidth), Integer.valueOf(scaledHeight));
    }
}
