/*
 * Writes the index rows that the search tests query: four files rows and, for the two photos, a
 * view-0 image embedding. Each embedding comes from running the bundled vision model on a flat
 * colour. index writes all the rows and answers the open database; tests that add a path also call
 * file directly. Only the red photo carries location text, so place queries find only it.
 */
package app.search;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;

/** Index rows for the search tests: two text files, a red photo taken in Beijing and a blue photo. */
public final class SearchFixtures {
    public static final String BUDGET = "/storage/emulated/0/Documents/budget.txt";
    public static final String NOTES = "/storage/emulated/0/Documents/notes.docx";
    public static final String RED = "/storage/emulated/0/DCIM/IMG_0001.jpg";
    public static final String BLUE = "/storage/emulated/0/DCIM/IMG_0002.jpg";

    private SearchFixtures() {
    }

    /** Writes the rows; the photos get the embedding the stand-in vision model gives their colour. */
    public static FileIndexDatabase index(Context context) throws Exception {
        FileIndexDatabase database = new FileIndexDatabase(context);
        // Modified times rise 1000, 2000, 3000, 4000 in the order the paths are written.
        file(database, BUDGET, "txt", "text/plain", "The budget for next year, with the budget table.", "", "", 1_000L);
        file(database, NOTES, "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "Meeting notes: the budget is approved.", "", "", 2_000L);
        // The location content holds the words that place queries search; the display name is the
        // place as shown.
        file(database, RED, "jpg", "image/jpeg", "", "北京 beijing 中国 china", "北京", 3_000L);
        file(database, BLUE, "jpg", "image/jpeg", "", "", "", 4_000L);
        // Red and blue are pure colours in RGB order, so the two photos get distinct embeddings.
        embedding(context, database, RED, 1f, 0f, 0f);
        embedding(context, database, BLUE, 0f, 0f, 1f);
        return database;
    }

    static void file(FileIndexDatabase database, String path, String extension, String mimeType, String content,
            String location, String place, long modifiedAt) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        // The name is everything after the last '/', e.g. budget.txt.
        values.put("name", path.substring(path.lastIndexOf('/') + 1));
        values.put("extension", extension);
        values.put("mime_type", mimeType);
        // Every fixture claims 100 bytes, whatever its path.
        values.put("size", 100L);
        values.put("modified_at", modifiedAt);
        values.put("content", content);
        values.put("location_content", location);
        values.put("location_display_name", place);
        // CONFLICT_REPLACE lets a test rewrite a path without failing.
        database.getWritableDatabase().insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static void embedding(Context context, FileIndexDatabase database, String path, float r, float g, float b)
            throws Exception {
        // A planar 3×256×256 image: each channel fills a contiguous plane of 65536 floats, red,
        // then green, then blue.
        float[] pixels = new float[3 * 256 * 256];
        Arrays.fill(pixels, 0, 65536, r);
        Arrays.fill(pixels, 65536, 131072, g);
        Arrays.fill(pixels, 131072, 196608, b);
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        byte[] model;
        // The model is read from the app's assets on every call, and each photo gets a new
        // session.
        try (InputStream stream = context.getAssets().open("models/mobileclip2_s0_vision.onnx")) {
            model = stream.readAllBytes();
        }
        float[] vector;
        try (OrtSession session = environment.createSession(model, new OrtSession.SessionOptions());
             OnnxTensor tensor = OnnxTensor.createTensor(environment, FloatBuffer.wrap(pixels), new long[]{1, 3, 256, 256});
             OrtSession.Result result = session.run(Collections.singletonMap("pixel_values", tensor))) {
            // The first row of the image_embeds output is this photo's vector.
            vector = ((float[][]) result.get("image_embeds").get().getValue())[0];
        }
        ClipTextEncoder.normalizeInPlace(vector);
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("view_index", 0);
        values.put("vector", FileIndexDatabase.encodeVector(vector));
        database.getWritableDatabase().insertWithOnConflict("image_embeddings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
