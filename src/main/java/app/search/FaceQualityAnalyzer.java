/*
 * Scores face photos with ML Kit. The constructor builds an accurate-mode detector that also
 * classifies faces and accepts faces down to a minimum size of 0.04 relative to the image.
 * computeSharpness rates blur from luminance inside a crop, and filterLargeFaces drops faces too
 * small to judge. The detector lives as long as the object and is released by close, so instances
 * fit try-with-resources. The static helpers need no instance.
 */
package app.search;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import kotlin.collections.CollectionsKt;
import app.media.DispatchFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.ranges.RangesKt;

public final class FaceQualityAnalyzer implements AutoCloseable {
    public final FaceDetector detector;

    public FaceQualityAnalyzer() {
        FaceDetectorOptions opts = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setMinFaceSize(0.04f)
                .build();
        this.detector = FaceDetection.getClient(opts);
    }

    /**
     * Alpha bits are masked off and ignored. Example: pure red 0xFFFF0000 gives 299 * 255 / 1000 =
     * 76.
     */
    public static int toLuma(int argbPixel) {
        int blue = argbPixel & 0x000000FF;
        int green = (argbPixel >> 8) & 0x000000FF;
        int red = (argbPixel >> 16) & 0x000000FF;
        // ITU-R BT.601 luma approximation in integer math.
        return (299 * red + 587 * green + 114 * blue) / 1000;
    }

    public static double computeSharpness(Bitmap bitmap, Rect cropRect) {
        int width = cropRect.width();
        int height = cropRect.height();
        if (width < 3 || height < 3) return 0.0;

        // Subsample large crops so that about 65536 samples are taken at most.
        int step = Math.max(1, (int) Math.sqrt((double) ((long) width * height) / 65536.0));

        double sqSum = 0;
        int count = 0;
        int x0 = cropRect.left;
        int y0 = cropRect.top;
        // Both loops stay one step clear of each edge, so every neighbour lookup stays inside the
        // crop. The crop itself must lie inside the bitmap, or getPixel throws.
        for (int y = y0 + step; y < cropRect.bottom - step; y += step) {
            for (int x = x0 + step; x < cropRect.right - step; x += step) {
                int center = toLuma(bitmap.getPixel(x, y));
                int left = toLuma(bitmap.getPixel(x - step, y));
                int right = toLuma(bitmap.getPixel(x + step, y));
                int top = toLuma(bitmap.getPixel(x, y - step));
                int bottom = toLuma(bitmap.getPixel(x, y + step));
                // Laplacian operator
                int laplacian = (center * 4) - left - right - top - bottom;
                // The square fits in an int because the absolute Laplacian is at most 4 * 255 =
                // 1020.
                sqSum += (laplacian * laplacian);
                count++;
            }
        }

        if (count == 0) return 0.0;
        // Normalized RMS of the Laplacian, capped at 1.0.
        return RangesKt.coerceIn(
                Math.sqrt(sqSum / count) / 255.0 / 0.18, 0.0d, 1.0);
    }

    /**
     * Keeps faces that are at least 32 px on each side and whose area is at
     * least 0.18% of the image and at least 20% of the largest face.
     */
    public static List filterLargeFaces(int imageWidth, int imageHeight, List<Face> faces) {
        // The first pass finds the largest bounding-box area and the second applies the
        // thresholds. Example: in a 4000x3000 image the area floor is 12,000,000 * 0.0018 =
        // 21,600. A 150x150 face (22,500) passes when the largest face is at most 112,500 pixels.
        if (faces.isEmpty()) return CollectionsKt.emptyList();

        long imageArea = (long) imageWidth * imageHeight;
        Iterator<Face> iterator = faces.iterator();
        if (!iterator.hasNext()) {
            DispatchFunction.throwNoSuchElement();
            return null;
        }

        Face first = iterator.next();
        long largestArea = ((long) first.getBoundingBox().width()) *
            first.getBoundingBox().height();
        while (iterator.hasNext()) {
            Face face = iterator.next();
            long area = ((long) face.getBoundingBox().width()) * face.getBoundingBox()
                .height();
            if (largestArea < area) largestArea = area;
        }

        ArrayList<Face> kept = new ArrayList<>();
        for (Object candidate : (Iterable<?>) faces) {
            Face f = (Face) candidate;
            Rect box = f.getBoundingBox();
            long area = ((long) box.width()) * box.height();
            if (box.width() >= 32 && box.height() >= 32 &&
                (double) area >= (double) imageArea * 0.0018 &&
                (double) area >= (double) largestArea * 0.20) {
                kept.add(f);
            }
        }
        return kept;
    }

    @Override
    public void close() {
        this.detector.close();
    }
}
