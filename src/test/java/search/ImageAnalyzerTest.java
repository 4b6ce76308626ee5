/*
 * Feeds ImageAnalyzer.extractFile images and a video made inside the test, then checks the
 * ExtractionResult it returns. The checks cover place and capture time from EXIF, recognised text,
 * the image embeddings and how many views an image's shape gets, fingerprints of identical files,
 * and text read from registered video frames. Each test gets a new analyzer on the application
 * context, closed after it. The printed helpers draw black 64-pixel text on a plain background, so
 * an empty string gives a plain image, and save picks PNG or JPEG by the file name.
 */
package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import app.search.ExtractionResult;
import app.search.ImageEmbedding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ImageAnalyzerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ImageAnalyzer analyzer;

    @Before
    public void setUp() {
        analyzer = new ImageAnalyzer(RuntimeEnvironment.getApplication(), () -> false);
    }

    @After
    public void tearDown() {
        analyzer.close();
    }

    static Bitmap printed(String text, int width, int height) {
        return printed(text, width, height, Color.WHITE);
    }

    static Bitmap printed(String text, int width, int height, int background) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64f);
        // The baseline sits 24 pixels below the middle, with text starting 40 pixels in; for a
        // 200-pixel-high image the baseline is at 124.
        canvas.drawText(text, 40f, height / 2f + 24f, paint);
        return bitmap;
    }

    private File save(String name, Bitmap bitmap) throws IOException {
        File file = folder.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            // A name ending in .png is written lossless, and anything else as JPEG at quality 95.
            // The boolean that compress returns is not checked.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    @Test
    public void gpsInsideAShippedPolygonGivesThePlaceName() throws Exception {
        File photo = save("beijing.jpg", printed("", 320, 240));
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF stores degrees, minutes and seconds as rationals: 39 + 54/60 + 15.12/3600 =
        // 39.9042, and the longitude 116 + 24/60 + 26.64/3600 = 116.4074, which the asserts below
        // expect within 0.001.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "39/1,54/1,1512/100");
        // N and E keep both coordinates positive.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "116/1,24/1,2664/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 10:30:00");
        // saveAttributes rewrites the JPEG in place, so the analyzer reads a file that carries
        // these tags.
        exif.saveAttributes();

        ExtractionResult result = analyzer.extractFile(photo, "jpg");

        assertEquals("CHN", result.countryCode);
        assertEquals("中国", result.countryName);
        assertEquals("China", result.countryNameEnglish);
        assertEquals("中国 · 北京市", result.locationDisplayName);
        assertTrue(result.locationContent.contains("Beijing"));
        assertEquals(39.9042, result.latitude, 1e-3);
        assertEquals(116.4074, result.longitude, 1e-3);
        // The expected epoch milliseconds are the DateTimeOriginal above read as UTC.
        assertEquals(1714559400000L, result.capturedAt);
    }

    @Test
    public void renderedTextIsFoundInTheImage() throws Exception {
        // The 900-pixel width leaves room for the 64-pixel text started 40 pixels in.
        ExtractionResult result = analyzer.extractFile(save("note.png", printed("INVOICE 2024", 900, 200)), "png");

        assertEquals("image_ocr", result.source);
        // The recognised content is the failure message, and the check ignores case.
        assertTrue(result.content, result.content.toUpperCase(Locale.ROOT).contains("INVOICE"));
    }

    @Test
    public void theImageMeaningEmbeddingIsProduced() throws Exception {
        ExtractionResult result = analyzer.extractFile(save("plain.jpg", printed("", 320, 240)), "jpg");

        assertFalse(result.retryRequired);
        assertEquals(1, result.imageEmbeddings.size());
        ImageEmbedding embedding = (ImageEmbedding) result.imageEmbeddings.get(0);
        assertEquals(0, embedding.viewIndex);
        assertEquals(512, embedding.vector.length);
        // The sum of squares must be 1 within 0.001, so the 512 values form a unit-length vector.
        double norm = 0;
        for (float value : embedding.vector) {
            norm += value * value;
        }
        assertEquals(1.0, norm, 1e-3);

        // A panorama (2:1 or wider) is looked at whole and at both ends.
        ExtractionResult panorama = analyzer.extractFile(save("wide.jpg", printed("", 1024, 256)), "jpg");
        // 1024 by 256 is 4:1, while 320 by 240 above is 4:3 and gets only one view.
        assertEquals(3, panorama.imageEmbeddings.size());
    }

    @Test
    public void twoCopiesOfOnePhotoGetEqualFingerprints() throws Exception {
        File first = save("first.jpg", PhotoNoise.noise(7, 400, 300));
        File second = folder.newFile("second.jpg");
        // REPLACE_EXISTING is needed because newFile already created the empty target. The copy is
        // byte for byte under another name.
        Files.copy(first.toPath(), second.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        ExtractionResult a = analyzer.extractFile(first, "jpg");
        ExtractionResult b = analyzer.extractFile(second, "jpg");

        // The paths differ while every measured value matches; a delta of 0.0 requires sharpness
        // and exposure to be exactly equal.
        assertNotEquals(a.photoAnalysis.path, b.photoAnalysis.path);
        assertEquals(a.photoAnalysis.perceptualHash, b.photoAnalysis.perceptualHash);
        assertEquals(400, b.photoAnalysis.width);
        assertEquals(300, b.photoAnalysis.height);
        assertEquals(a.photoAnalysis.sharpness, b.photoAnalysis.sharpness, 0.0);
        assertEquals(a.photoAnalysis.exposure, b.photoAnalysis.exposure, 0.0);
    }

    @Test
    public void aVideoFrameIsReadLikeAPhoto() throws Exception {
        File video = folder.newFile("clip.mp4");
        // These four bytes are never decoded, because the shadow retriever answers from what is
        // registered for this path.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24});
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, 9, "5000");
        ShadowMediaMetadataRetriever.addMetadata(source, 18, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, 19, "360");
        // A frame at 1,000,000 microseconds, scaled to 640 by 360, whose text the OCR must find.
        ShadowMediaMetadataRetriever.addScaledFrame(source, 1_000_000L, 640, 360, printed("HELLO 42", 640, 360));

        ExtractionResult result = analyzer.extractFile(video, "mp4");

        assertEquals("video_frame_ocr", result.source);
        assertTrue(result.content, result.content.toUpperCase(Locale.ROOT).contains("HELLO"));
        assertEquals(1, result.imageEmbeddings.size());

        // A first frame unlike the one at 1 s is read as well, and its text joins the content.
        ShadowMediaMetadataRetriever.addScaledFrame(source, 0L, 640, 360, printed("HARBOUR", 640, 360, Color.LTGRAY));
        ExtractionResult both = analyzer.extractFile(video, "mp4");
        assertEquals("video_frames_ocr", both.source);
        assertTrue(both.content, both.content.toUpperCase(Locale.ROOT).contains("HARBOUR"));
        assertEquals(2, both.imageEmbeddings.size());

        // Robolectric's retriever decodes no real video: without a registered frame nothing is usable.
        File other = folder.newFile("other.mp4");
        // other.mp4 is an empty file with nothing registered for it.
        assertEquals("video_frame_skipped_no_usable_frame", analyzer.extractFile(other, "mp4").source);
    }
}
