/*
 * Deferred job that produces a preview for one indexed file. When invoked, it takes the activity's
 * preview cache, checks that it is available, clamps the requested size, and optionally builds a
 * normalized focus rectangle. It then hands a ThumbnailGenerator to the search engine's
 * indexed-file resolver and returns the result as a Map. Nothing runs until invoke is called.
 */
package app.search;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import io.quaveria.offlinefilesearch.MainActivity;

import java.util.Map;

public final class PreviewLoadTask implements Function0 {
    public final boolean useThumbnail;
    public final int height;
    public final MainActivity activity;
    public final Double minLat;
    public final Double maxLat;
    public final Double minLon;
    public final Double maxLon;
    public final String path;
    public final int width;

    /**
     * Bounds arrive in the order minLon, minLat, maxLon, maxLat, which differs from the field
     * declarations.
     */
    public PreviewLoadTask(MainActivity activity, String path, int width, int height, boolean useThumbnail, Double minLon, Double minLat, Double maxLon, Double maxLat) {
        this.activity = activity;
        this.path = path;
        this.width = width;
        this.height = height;
        this.useThumbnail = useThumbnail;
        this.minLon = minLon;
        this.minLat = minLat;
        this.maxLon = maxLon;
        this.maxLat = maxLat;
    }

    @Override
    public final Object invoke() {
        PreviewCache previewManager = this.activity.previewManager;
        if (previewManager != null) {
            String path = this.path;
            boolean useThumbnail = this.useThumbnail;

            previewManager.checkAvailable();

            // Each dimension is forced into 80..768: a request of 1000 becomes 768, and 10 becomes
            // 80.
            int clampedWidth = RangesKt.coerceIn(this.width, 80, 768);
            int clampedHeight = RangesKt.coerceIn(this.height, 80, 768);
            NormalizedFocusRect focusRect = null;
            Double minLon = this.minLon;
            if (minLon != null) {
                Double minLat = this.minLat;
                if (minLat != null) {
                    Double maxLon = this.maxLon;
                    if (maxLon != null) {
                        Double maxLat = this.maxLat;
                        // All four bounds must be non-null and finite. NaN and infinities fail the
                        // abs <= MAX_VALUE test, which leaves focusRect null.
                        if (maxLat != null && Math.abs((double)minLon) <= Double.MAX_VALUE
                                && Math.abs((double)minLat) <= Double.MAX_VALUE && Math.abs((double)maxLon) <= Double.MAX_VALUE
                                && Math.abs((double)maxLat) <= Double.MAX_VALUE) {
                            // Bounds are treated as fractions of the image: 1.4 becomes 1.0 and
                            // -0.2 becomes 0.0.
                            double boundedMinLon = RangesKt.coerceIn((double) minLon, 0.0d, 1.0);
                            double boundedMinLat = RangesKt.coerceIn((double) minLat, 0.0d, 1.0);
                            double boundedMaxLon = RangesKt.coerceIn((double) maxLon, 0.0d, 1.0);
                            double boundedMaxLat = RangesKt.coerceIn((double) maxLat, 0.0d, 1.0);
                            NormalizedFocusRect candidateRect = new NormalizedFocusRect(boundedMinLon, boundedMinLat, boundedMaxLon, boundedMaxLat);
                            // The rectangle is kept only when its width and height are positive. A
                            // min of 0.2 with a max of 0.1 on either axis, or bounds clamped to
                            // the same edge, leave no focus rectangle.
                            if (boundedMaxLon > boundedMinLon && boundedMaxLat > boundedMinLat) {
                                focusRect = candidateRect;
                            }
                        }
                    }
                }
            }
            return (Map)previewManager.searchEngine.withResolvedIndexedFile(path, new ThumbnailGenerator(previewManager, focusRect, useThumbnail, clampedWidth, clampedHeight));
        }

        // A null previewManager ends in the Kotlin uninitialized-property exception, so the
        // activity must have set it before the task runs.
        Intrinsics.throwUninitializedPropertyAccessException("previewManager");
        throw null;
    }
}
