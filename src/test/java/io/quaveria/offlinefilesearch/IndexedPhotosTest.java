package io.quaveria.offlinefilesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Process;
import android.os.storage.StorageManager;

import app.search.FileIndexDatabase;
import app.search.SearchFailure;

import com.android.providers.media.MediaProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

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

    private List<Object> search(String query) throws Exception {
        CompletableFuture<Map<String, ?>> future = new CompletableFuture<>();
        engine.searchAsync(query, 0, 20, "all", "all", "", true, (kotlin.jvm.functions.Function2<Map<String, ?>, SearchFailure, Unit>) (result, failure) -> {
            future.complete(result);
            return Unit.INSTANCE;
        });
        return ((List<Map<String, Object>>) future.get(60, TimeUnit.SECONDS).get("results")).stream()
                .map(row -> row.get("path")).toList();
    }

    @Test
    public void indexedPhotosAreFoundByPlaceAndByPrintedWord() throws Exception {
        File root = temp.newFolder("emulated").getCanonicalFile();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", root, "Internal storage", Process.myUserHandle(), "mounted")
                        .setIsPrimary(true).setIsEmulated(true).build());
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File pictures = new File(root, "Pictures");
        pictures.mkdirs();
        File trip = photo(new File(pictures, "trip.jpg"), "");
        ExifInterface exif = new ExifInterface(trip.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "39/1,54/1,1512/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "116/1,24/1,2664/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        File sign = photo(new File(pictures, "sign.jpg"), "HARBOUR");

        engine = new LocalFileSearchEngine(context, status -> {
            events.add(status);
            return Unit.INSTANCE;
        });
        assertTrue(engine.startIndex());
        Map<String, ?> status;
        do {
            status = events.poll(180, TimeUnit.SECONDS);
        } while (!Boolean.FALSE.equals(status.get("running"))
                || !List.of("completed", "cancelled", "error").contains(status.get("phase")));
        assertEquals("completed", status.get("phase"));

        assertEquals(List.of(trip.getPath()), search("北京"));
        assertEquals(List.of(sign.getPath()), search("harbour"));
        try (Cursor rows = new FileIndexDatabase(context).getReadableDatabase().rawQuery(
                "SELECT length(vector) FROM image_embeddings WHERE path = ?", new String[]{sign.getPath()})) {
            assertTrue(rows.moveToFirst());
            assertEquals(2048, rows.getInt(0));
        }
    }
}
