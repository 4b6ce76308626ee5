/*
 * Builds a reproducible grey test bitmap: a Random seeded by the caller gives one shade per 8x8
 * block, so the same seed and size always give the same pixels.
 */
package search;

import android.graphics.Bitmap;

import java.util.Random;

/** Test fixture: a bitmap of seeded grey noise in 8x8 blocks, so JPEG keeps it recognisable. */
final class PhotoNoise {
    private PhotoNoise() {
    }

    static Bitmap noise(int seed, int width, int height) {
        Random random = new Random(seed);
        // Block columns and rows round up, so a width of 10 gives 2 columns and the partial last
        // block still gets a shade.
        int columns = (width + 7) / 8;
        int[] blocks = new int[columns * ((height + 7) / 8)];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = random.nextInt(256);
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int grey = blocks[(y / 8) * columns + x / 8];
                // The pixel is opaque with equal red, green and blue, so grey 128 gives
                // 0xff808080.
                pixels[y * width + x] = 0xff000000 | grey << 16 | grey << 8 | grey;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
