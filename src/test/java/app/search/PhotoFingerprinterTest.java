/*
 * Feeds PhotoFingerprinter.fingerprint PNG files of random grey tiles, each with a decoded bitmap,
 * and compares the records it returns. The same file passed upright and turned a quarter must give
 * the same perceptual hash and size and nearly the same sharpness. A different pattern must change
 * many hash bits, and coarser tiles must score as less sharp.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoFingerprinterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fills a grid of block×block tiles with seeded random greys. For 640×480 with block 16 the
     * grid is 40 by 30, so 1200 greys; with block 64 it is 10 by 8, because 480/64 rounds up.
     */
    private static Bitmap blocks(int seed, int width, int height, int block) {
        Random random = new Random(seed);
        int[] pixels = new int[width * height];
        int columns = (width + block - 1) / block;
        int[] greys = new int[columns * ((height + block - 1) / block)];
        for (int i = 0; i < greys.length; i++) {
            greys[i] = random.nextInt(256);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int grey = greys[(y / block) * columns + x / block];
                // An opaque grey: the same 8-bit value in red, green and blue, with alpha 0xff.
                pixels[y * width + x] = 0xff000000 | grey << 16 | grey << 8 | grey;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private File png(String name, Bitmap bitmap) throws Exception {
        File file = folder.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded bitmap holds exactly these greys.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void fingerprintDoesNotDependOnTheCallersOrientationAndTellsPhotosApart() throws Exception {
        File photo = png("photo.png", blocks(3, 640, 480, 16));
        Bitmap stored = BitmapFactory.decodeFile(photo.getPath());
        Matrix quarterTurn = new Matrix();
        quarterTurn.setRotate(90f);
        // The turned bitmap is 480 wide and 640 tall.
        Bitmap turned = Bitmap.createBitmap(stored, 0, 0, stored.getWidth(), stored.getHeight(), quarterTurn, true);

        PhotoAnalysisRecord asStored = PhotoFingerprinter.fingerprint(photo, stored, photo.length(), 1L);
        PhotoAnalysisRecord asTurned = PhotoFingerprinter.fingerprint(photo, turned, photo.length(), 1L);
        assertEquals(asStored.perceptualHash, asTurned.perceptualHash);
        // The record still reports 640×480, although the bitmap passed in was turned.
        assertEquals(640, asTurned.width);
        assertEquals(480, asTurned.height);
        // The two sharpness values may differ by at most 2% of the upright value.
        assertEquals(asStored.sharpness, asTurned.sharpness, asStored.sharpness * 0.02);
        assertEquals("", asTurned.contentHash);

        File other = png("other.png", blocks(4, 640, 480, 16));
        PhotoAnalysisRecord different = PhotoFingerprinter.fingerprint(other, BitmapFactory.decodeFile(other.getPath()), other.length(), 1L);
        // More than 8 of the 64 hash bits must differ between the two seeds.
        assertTrue(Long.bitCount(asStored.perceptualHash ^ different.perceptualHash) > 8);

        // Same seed, but 64-pixel tiles give fewer edges, so lower sharpness is expected.
        File soft = png("soft.png", blocks(3, 640, 480, 64));
        PhotoAnalysisRecord blurred = PhotoFingerprinter.fingerprint(soft, BitmapFactory.decodeFile(soft.getPath()), soft.length(), 1L);
        assertTrue(blurred.sharpness < asStored.sharpness);
    }
}
