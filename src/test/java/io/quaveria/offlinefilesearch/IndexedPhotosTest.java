/*
 * Builds two JPEG photos on a mounted temp volume, one carrying EXIF GPS coordinates and no text,
 * the other with a printed word. The test indexes them through LocalFileSearchEngine and queries
 * them through searchAsync. It expects the place-name query to return only the geotagged photo and
 * the word query only the printed one. It then reads the image_embeddings table directly to check
 * that a vector was stored for the text photo.
 */
package io.quaveria.offlinefilesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import app.search.FileIndexDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import kotlin.Unit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Photos indexed through the engine: found by the place their GPS lies in and by the words printed in them. */
@RunWith(RobolectricTestRunner.class)
public class IndexedPhotosTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<Map<String, ?>> events = new LinkedBlockingQueue<>();
    private LocalFileSearchEngine engine;

    @After
    public void tearDown() {
        engine.detach();
    }

    /**
     * Draws the text with the default black paint on a white 900 by 300 canvas and saves it as a
     * JPEG at quality 95; an empty string gives a plain white image.
     */
    private static File photo(File file, String text) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(72f);
        canvas.drawText(text, 40f, 180f, paint);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Sends the query with fixed filter arguments; ChannelHost.into completes the future with the
     * engine's reply, and ChannelHost.paths reduces its results to their paths.
     */
    private List<Object> search(String query) throws Exception {
        CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
        engine.searchAsync(query, 0, 20, "all", "all", "", true, ChannelHost.into(future));
        return ChannelHost.paths(ChannelHost.answer(future).get("results"));
    }

    @Test
    public void indexedPhotosAreFoundByPlaceAndByPrintedWord() throws Exception {
        ChannelHost.mount(temp.newFolder("emulated"));
        File trip = photo(ChannelHost.onVolume("Pictures/trip.jpg"), "");
        ExifInterface exif = new ExifInterface(trip.getPath());
        // EXIF GPS values are degree, minute and second rationals with N and E references;
        // saveAttributes writes them into the JPEG before any indexing.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "39/1,54/1,1512/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "116/1,24/1,2664/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        File sign = photo(ChannelHost.onVolume("Pictures/sign.jpg"), "HARBOUR");

        // The engine is built only after both photos exist, so its first run sees them.
        engine = new LocalFileSearchEngine(context, status -> {
            events.add(status);
            return Unit.INSTANCE;
        });
        assertEquals("completed", ChannelHost.index(engine, events).get("phase"));

        // The geotagged photo has no text, so it can match the place query only through its
        // coordinates.
        assertEquals(List.of(trip.getPath()), search("北京"));
        assertEquals(List.of(sign.getPath()), search("harbour"));
        // Opens the index database directly to confirm that the text photo has an embedding row
        // whose vector has length 2048.
        try (Cursor rows = new FileIndexDatabase(context).getReadableDatabase().rawQuery(
                "SELECT length(vector) FROM image_embeddings WHERE path = ?", new String[]{sign.getPath()})) {
            assertTrue(rows.moveToFirst());
            assertEquals(2048, rows.getInt(0));
        }
    }
}
