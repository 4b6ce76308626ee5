package io.quaveria.offlinefilesearch;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import app.search.FileIndexDatabase;

import com.android.providers.media.MediaProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * The device side of the preview and trash tests: one mounted shared-storage volume, the media
 * provider stand-in, indexed files and the started activity; calls go through MainActivity.route
 * and the user's answer to a system confirmation through MediaProvider.answer.
 */
final class DeviceFixture {
    final Context context = RuntimeEnvironment.getApplication();
    final File root;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    DeviceFixture(File folder, boolean mediaProvider) throws IOException {
        root = folder.getCanonicalFile();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", root, "Internal storage", Process.myUserHandle(), "mounted")
                        .setIsPrimary(true).setIsEmulated(true).build());
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.addExternalDir("external");
        if (mediaProvider) {
            Robolectric.setupContentProvider(MediaProvider.class, "media");
        }
        // The user has granted all-files access, as the app asks.
        shadowOf(context.getPackageManager()).setPackagesForUid(Process.myUid(), context.getPackageName());
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    void start() {
        IndexingRuntime.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    void stop() throws InterruptedException {
        if (activity != null) {
            // An index run started by a restore ends before the next test may start one.
            LocalFileSearchEngine engine = activity.getSearchEngine();
            engine.cancelIndex();
            long end = System.currentTimeMillis() + 60_000;
            while (engine.isRunning() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            engine.detach();
            controller.destroy();
        }
        IndexingRuntime.instance = null;
    }

    File write(String relativePath, byte[] bytes) throws IOException {
        File file = new File(root, relativePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    File writeJpeg(String relativePath, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(root, relativePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        return file;
    }

    /** A PDF of letter-size pages, each with one line of text. */
    File writePdf(String relativePath, int pages) throws IOException {
        File file = new File(root, relativePath);
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            for (int number = 1; number <= pages; number++) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    content.newLineAtOffset(72, 700);
                    content.showText("Invoice page " + number);
                    content.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    /** Writes the file's index row as an index run would, with its real size and time. */
    void index(File file, String mimeType, String content, String contentSource) {
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("path", file.getPath());
        values.put("name", name);
        values.put("extension", name.substring(name.lastIndexOf('.') + 1));
        values.put("mime_type", mimeType);
        values.put("size", file.length());
        values.put("modified_at", file.lastModified());
        values.put("content", content);
        values.put("content_source", contentSource);
        FileIndexDatabase database = new FileIndexDatabase(context);
        database.getWritableDatabase().insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        database.close();
    }

    /** Sends one method call through the router and waits for its answer. */
    Answer call(String method, Object arguments) throws InterruptedException {
        Answer answer = new Answer();
        activity.route(method, arguments, answer);
        return await(answer);
    }

    Answer await(Answer answer) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!answer.done) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no answer");
            }
            Thread.sleep(5);
        }
        return answer;
    }

    /** Answers the system confirmation dialog of the last request as the user would. */
    Answer confirm(Answer pending, boolean confirm) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (MediaProvider.current.pendingRequests.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pending.done || System.currentTimeMillis() > end) {
                fail("no confirmation was asked: " + pending.code + " " + pending.message);
            }
            Thread.sleep(5);
        }
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        activity.onActivityResult(requestCode, MediaProvider.answer(confirm), null);
        return await(pending);
    }

    /** A method call started but not answered yet (one waiting for a system dialog). */
    Answer start(String method, Object arguments) {
        Answer answer = new Answer();
        activity.route(method, arguments, answer);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    static final class Answer implements a6.o_2 {
        volatile boolean done;
        volatile Object value;
        volatile String code;
        volatile String message;

        @Override
        public void a(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override
        public void b() {
            code = "NOT_IMPLEMENTED";
            done = true;
        }

        @Override
        public void d(Object value) {
            this.value = value;
            done = true;
        }

        Map<String, Object> map() {
            if (code != null) {
                fail(code + ": " + message);
            }
            return (Map<String, Object>) value;
        }
    }
}
