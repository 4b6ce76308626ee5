/*
 * Builds test photos in a temporary folder, plus the index rows that the photo and people passes
 * read, all through one FileIndexDatabase. A test first writes or copies an image, then indexes
 * its files row and, if needed, its fingerprint, its view-0 embedding or a single face. Every row
 * takes its size and modified time from the file on disk, so rows and files agree. Every written
 * file gets BASE_TIME as its modification time, so a copy and its original carry identical times.
 */
package app.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

/**
 * Test fixture: photos on disk and the index rows the indexer leaves for them (files, and where a
 * test gives them, photo_analysis and image_embeddings rows), so the photo and people passes run
 * on known data.
 */
public final class PhotoFixtures {
    /**
     * The modification time in milliseconds given to each written file; face rows also use it as
     * analyzed_at.
     */
    public static final long BASE_TIME = 1_700_000_000_000L;
    /**
     * Owned by the fixture; the test closes it when done.
     */
    public final FileIndexDatabase database;
    public final File folder;

    public PhotoFixtures(Context context, File folder) {
        this.database = new FileIndexDatabase(context);
        this.folder = folder;
    }

    /** A 256×256 PNG of seeded noise; blurred, the same noise averaged over 9×9 pixels. */
    public File image(String name, int seed, boolean blurred) throws IOException {
        // 256×256 = 65536 pixels, each a seeded grey, so the same seed always gives the same
        // picture.
        int size = 256;
        int[] pixels = new int[size * size];
        Random random = new Random(seed);
        for (int index = 0; index < pixels.length; index++) {
            int grey = random.nextInt(256);
            pixels[index] = 0xff000000 | grey << 16 | grey << 8 | grey;
        }
        if (blurred) {
            int[] smooth = new int[pixels.length];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int sum = 0;
                    int count = 0;
                    // A 9×9 box around each pixel, clipped at the edges: a corner averages only
                    // 5×5 = 25 pixels, an interior pixel 81.
                    for (int dy = -4; dy <= 4; dy++) {
                        for (int dx = -4; dx <= 4; dx++) {
                            int sx = x + dx;
                            int sy = y + dy;
                            if (sx >= 0 && sy >= 0 && sx < size && sy < size) {
                                // The low byte is the blue channel, which equals the grey because
                                // all three channels match.
                                sum += pixels[sy * size + sx] & 0xff;
                                count++;
                            }
                        }
                    }
                    // Integer division rounds the average down.
                    int grey = sum / count;
                    smooth[y * size + x] = 0xff000000 | grey << 16 | grey << 8 | grey;
                }
            }
            // The averages are written to a separate array, so each one reads only unblurred
            // pixels.
            pixels = smooth;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set after the stream closes, since writing the file leaves the current time on it.
        file.setLastModified(BASE_TIME);
        return file;
    }

    public File copy(File source, String name) throws IOException {
        File file = new File(folder, name);
        // Files.copy throws if the target already exists; the copy holds the same bytes as the
        // source.
        Files.copy(source.toPath(), file.toPath());
        file.setLastModified(BASE_TIME);
        return file;
    }

    /** The files row of an indexed photo. */
    public void indexFile(File file, long capturedAt) {
        ContentValues values = new ContentValues();
        values.put("path", file.getPath());
        values.put("name", file.getName());
        values.put("mime_type", "image/png");
        values.put("size", file.length());
        values.put("modified_at", file.lastModified());
        values.put("captured_at", capturedAt);
        values.put("location_display_name", "");
        // CONFLICT_REPLACE replaces any existing row that conflicts, so indexing a file again does
        // not fail.
        database.getWritableDatabase().insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** A stored fingerprint (256×256, well exposed) and, when given, the image embedding of view 0. */
    public void indexAnalysis(File file, long perceptualHash, float[] embedding) {
        // One record carrying the file's own size and time, so it matches the files row that
        // indexFile writes.
        database.saveFingerprints(Collections.singletonList(new PhotoAnalysisRecord(file.getPath(),
                file.length(), file.lastModified(), perceptualHash, 256, 256, 0.1, 0.8, 0.5, "")));
        if (embedding != null) {
            // Four little-endian bytes per float: a 512-long embedding becomes 2048 bytes.
            ByteBuffer blob = ByteBuffer.allocate(embedding.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (float value : embedding) {
                blob.putFloat(value);
            }
            ContentValues values = new ContentValues();
            values.put("path", file.getPath());
            values.put("view_index", 0);
            values.put("vector", blob.array());
            database.getWritableDatabase().insertWithOnConflict("image_embeddings", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * One detected face (a centred box) of an analysed photo, not yet given to a person, as the
     * people pass stores it. Returns its face id.
     */
    public long indexFace(File file, float[] embedding) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues analysis = new ContentValues();
        analysis.put("path", file.getPath());
        analysis.put("size", file.length());
        analysis.put("modified_at", file.lastModified());
        analysis.put("face_count", 1);
        analysis.put("analysis_version", 2);
        analysis.put("analyzed_at", BASE_TIME);
        // The photo's analysis row is written first and records exactly one face for the file.
        db.insertWithOnConflict("person_photo_analysis", null, analysis, SQLiteDatabase.CONFLICT_REPLACE);
        ContentValues face = new ContentValues();
        face.put("path", file.getPath());
        face.put("face_index", 0);
        face.put("size", file.length());
        face.put("modified_at", file.lastModified());
        // A box centred in the photo, covering the middle half on each axis.
        face.put("bound_left", 0.25);
        face.put("bound_top", 0.25);
        face.put("bound_right", 0.75);
        face.put("bound_bottom", 0.75);
        face.put("quality_score", 0.9);
        face.put("embedding", FileIndexDatabase.encodeVector(embedding));
        // No identity, not locked, not excluded: the face is still waiting to be clustered.
        face.put("identity_id", "");
        face.put("assignment_locked", 0);
        face.put("excluded", 0);
        face.put("analysis_version", 2);
        face.put("analyzed_at", BASE_TIME);
        // The rowid that insertOrThrow answers is the face id; a conflicting insert throws
        // instead.
        return db.insertOrThrow("person_faces", null, face);
    }

    /** A unit vector of the given length: cos·e(axis) + sin·e(axis + 1). */
    public static float[] direction(int length, int axis, double cosine) {
        // Precondition: axis + 1 < length and |cosine| ≤ 1. Example: direction(512, 0, 0.95) gives
        // [0] = 0.95 and [1] ≈ 0.312, so its cosine with direction(512, 0, 1.0) is 0.95 and with
        // direction(512, 2, 1.0) it is 0.
        float[] vector = new float[length];
        vector[axis] = (float) cosine;
        vector[axis + 1] = (float) Math.sqrt(1 - cosine * cosine);
        return vector;
    }
}
