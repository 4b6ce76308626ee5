/*
 * Builds a PhotoAnalysisRecord for one image file and a bitmap of it. fingerprint reads the file's
 * bounds, then decodes a reduced copy for the hash. cellLuma averages that copy into a 32x32 grid,
 * and perceptualHash turns the grid into 64 bits. Separately, luma scales the caller's bitmap
 * down, and sharpness and exposure score that gray image. The caller's bitmap is only read, never
 * recycled. The temporary bitmaps made here are recycled before returning.
 */
package app.search;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * The photo fingerprint stored in photo_analysis. Callers pass the bitmap in different
 * orientations and sizes (the indexer an EXIF-rotated one of up to 2400 px, the photo grouper an
 * unrotated one with a long edge of at least 512 px), so every value is made independent of that:
 * width and height are the file's own pixel size, the perceptual hash is taken from the file as
 * stored (a reduced decode of it, the given bitmap only if that decode fails), and sharpness and
 * exposure are measured on the bitmap scaled to a long edge of at most 512 px, where a quarter
 * turn does not change them.
 */
public final class PhotoFingerprinter {
    /**
     * Side of the luma grid the DCT runs on; perceptualHash keeps its 8x8 lowest frequencies.
     */
    private static final int HASH_SIZE = 32;
    /**
     * Long-edge cap for the sharpness and exposure image, so both scores are taken at one scale
     * whatever bitmap size the caller passes.
     */
    private static final int MEASURE_EDGE = 512;

    private PhotoFingerprinter() {
    }

    /**
     * size and modifiedAt are stored as given and not read from the file. The bitmap must be
     * non-null; its size is the fallback when the file's bounds can't be read.
     */
    public static PhotoAnalysisRecord fingerprint(File file, Bitmap bitmap, long size, long modifiedAt) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. When the
        // file can't be decoded they stay non-positive, and the bitmap's size is used instead.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int width = bounds.outWidth > 0 ? bounds.outWidth : bitmap.getWidth();
        int height = bounds.outHeight > 0 ? bounds.outHeight : bitmap.getHeight();

        Bitmap stored = null;
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            BitmapFactory.Options small = new BitmapFactory.Options();
            int sampleSize = 1;
            // Doubles the sample size while the short edge stays at least 256 px (HASH_SIZE * 8)
            // after halving. Example: for 4000x3000, 3000/2, 3000/4 and 3000/8 are all at least
            // 256, but 3000/16 = 187 is not, so the size is 8 and the decode is about 500x375.
            while (Math.min(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= HASH_SIZE * 8) {
                sampleSize *= 2;
            }
            small.inSampleSize = sampleSize;
            small.inPreferredConfig = Bitmap.Config.ARGB_8888;
            stored = BitmapFactory.decodeFile(file.getPath(), small);
        }
        // Falls back to the caller's bitmap when the reduced decode returns null.
        long hash = perceptualHash(cellLuma(stored != null ? stored : bitmap));
        // The reduced decode exists only for the hash, so it is released at once. The caller's
        // bitmap is never recycled here.
        if (stored != null && stored != bitmap) {
            stored.recycle();
        }

        int longEdge = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // The image is only ever shrunk, never enlarged, and Math.max(1, ...) avoids a division by
        // zero for an empty bitmap. Example: 2400x1800 gives scale 512/2400 ≈ 0.213, so 512x384;
        // 400x300 stays 400x300.
        double scale = Math.min(1.0, (double) MEASURE_EDGE / Math.max(1, longEdge));
        int measureWidth = Math.max(1, (int) Math.round(bitmap.getWidth() * scale));
        int measureHeight = Math.max(1, (int) Math.round(bitmap.getHeight() * scale));
        double[] gray = luma(bitmap, measureWidth, measureHeight);
        double sharpness = sharpness(gray, measureWidth, measureHeight);
        double exposure = exposure(gray);
        // Sharpness reaches full marks at 0.12, the scale PhotoGrouper uses.
        double qualityScore = Math.min(sharpness / 0.12, 1.0) * 0.6 + exposure * 0.4;
        return new PhotoAnalysisRecord(file.getPath(), size, modifiedAt, hash, width, height, sharpness, exposure, qualityScore, "");
    }

    // Luma in [0, 1] of the bitmap scaled to width x height, row by row.
    private static double[] luma(Bitmap source, int width, int height) {
        // createScaledBitmap can hand back the source itself when the size already matches, hence
        // the identity check below before recycling.
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != source) {
            scaled.recycle();
        }
        double[] gray = new double[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Red, green and blue are taken from bits 16-23, 8-15 and 0-7 of the ARGB int and
            // weighted with the Rec. 601 luma factors. Alpha is ignored.
            gray[i] = (((p >> 16) & 0xff) * 0.299 + ((p >> 8) & 0xff) * 0.587 + (p & 0xff) * 0.114) / 255.0;
        }
        return gray;
    }

    // Mean luma of each cell of a HASH_SIZE x HASH_SIZE grid over the whole bitmap (an area average, so fine noise
    // and point-sampled decodes do not alias into the hash).
    private static double[] cellLuma(Bitmap source) {
        // The bitmap is read one row at a time into a reused buffer, so a large decode needs no
        // second full-size pixel array.
        int width = source.getWidth();
        int height = source.getHeight();
        int[] row = new int[width];
        double[] sums = new double[HASH_SIZE * HASH_SIZE];
        int[] counts = new int[HASH_SIZE * HASH_SIZE];
        for (int y = 0; y < height; y++) {
            source.getPixels(row, 0, width, 0, y, width, 1);
            // The product is taken in long so y * 32 can't overflow. It maps rows evenly onto
            // 0..31. Example: height 375, y = 374 gives 374 * 32 / 375 = 31.
            int cellRow = (int) ((long) y * HASH_SIZE / height) * HASH_SIZE;
            for (int x = 0; x < width; x++) {
                int p = row[x];
                // In a bitmap narrower or shorter than 32 px some cells get no pixels. Example:
                // width 20 never reaches cell column 2. The loop below leaves such cells at 0.
                int cell = cellRow + (int) ((long) x * HASH_SIZE / width);
                sums[cell] += (((p >> 16) & 0xff) * 0.299 + ((p >> 8) & 0xff) * 0.587 + (p & 0xff) * 0.114) / 255.0;
                counts[cell]++;
            }
        }
        for (int i = 0; i < sums.length; i++) {
            sums[i] = counts[i] > 0 ? sums[i] / counts[i] : 0.0;
        }
        return sums;
    }

    // DCT pHash: the 8x8 lowest frequencies of the 32x32 luma, one bit per coefficient above their median (DC left out).
    private static long perceptualHash(double[] gray) {
        int n = HASH_SIZE;
        // Unnormalized 2D DCT-II. low[u * 8 + v] holds vertical frequency u and horizontal
        // frequency v, so low[0] is the DC term, the plain sum of the grid.
        double[] low = new double[64];
        for (int u = 0; u < 8; u++) {
            for (int v = 0; v < 8; v++) {
                double sum = 0.0;
                for (int y = 0; y < n; y++) {
                    double cy = Math.cos((2 * y + 1) * u * Math.PI / (2.0 * n));
                    for (int x = 0; x < n; x++) {
                        sum += gray[y * n + x] * cy * Math.cos((2 * x + 1) * v * Math.PI / (2.0 * n));
                    }
                }
                low[u * 8 + v] = sum;
            }
        }
        // The median is taken over the 63 non-DC terms. Index 31 of the sorted 63 is the exact
        // middle, so at most 31 of them can be strictly greater.
        double[] sorted = java.util.Arrays.copyOfRange(low, 1, 64);
        java.util.Arrays.sort(sorted);
        double median = sorted[sorted.length / 2];
        long hash = 0L;
        // The loop starts at 0, so bit 0 is set when the DC term exceeds the median of the other
        // 63.
        for (int i = 0; i < 64; i++) {
            if (low[i] > median) {
                hash |= 1L << i;
            }
        }
        return hash;
    }

    // Standard deviation of the 4-neighbour Laplacian of the luma: about 0.02 for a blurred photo, 0.12 and more for a sharp one.
    private static double sharpness(double[] gray, int width, int height) {
        // With fewer than 3 rows or columns there is no interior pixel, so count would stay 0.
        if (width < 3 || height < 3) {
            return 0.0;
        }
        double sum = 0.0;
        double sumSquares = 0.0;
        int count = 0;
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                // Border pixels are skipped so each pixel has all four neighbours. A flat area
                // gives 0, and an edge gives a large magnitude.
                double laplacian = gray[i - 1] + gray[i + 1] + gray[i - width] + gray[i + width] - 4 * gray[i];
                sum += laplacian;
                sumSquares += laplacian * laplacian;
                count++;
            }
        }
        double mean = sum / count;
        // Variance as mean of squares minus squared mean. Math.max clamps a tiny negative value
        // that rounding can produce.
        return Math.sqrt(Math.max(0.0, sumSquares / count - mean * mean));
    }

    // 1 for a mean luma of 0.5, falling to 0 at black or white, reduced by the share of clipped pixels.
    private static double exposure(double[] gray) {
        double sum = 0.0;
        int clipped = 0;
        for (double value : gray) {
            sum += value;
            // Luma at or below 0.02 or at or above 0.98 counts as clipped shadow or highlight.
            if (value <= 0.02 || value >= 0.98) {
                clipped++;
            }
        }
        double mean = sum / gray.length;
        // Example: mean 0.3 gives balance 1 - 0.4 = 0.6; with 10% clipped, the result is 0.6 * 0.9
        // = 0.54. A mean of 0 or 1 gives 0.
        double balance = 1.0 - Math.abs(mean - 0.5) * 2.0;
        return Math.max(0.0, balance * (1.0 - (double) clipped / gray.length));
    }
}
