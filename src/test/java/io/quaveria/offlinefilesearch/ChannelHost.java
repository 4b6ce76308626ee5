/*
 * Drives MainActivity under Robolectric as the Flutter side would, for end-to-end tests. A test
 * mounts a folder as the primary volume and grants all-files access before the activity starts
 * (startOn does both, in that order). It then writes files and index rows under that volume and
 * talks to the app through send, call and the event list. Answers arrive on the main looper, so
 * every wait turns the looper with idle until the answer is done or a minute passes; confirm also
 * answers system confirmations as the user would. stop must end each host, so the next test starts
 * with no workers and no runtime.
 */
package io.quaveria.offlinefilesearch;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import app.search.FileIndexDatabase;
import app.search.SearchFailure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.android.providers.media.MediaProvider;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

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
 * The Flutter side and the device under Robolectric: mounts a folder as the shared storage volume (with
 * the media provider stand-in), grants all-files access, writes files and their index rows, starts
 * MainActivity, calls its method channel, listens to its event channel, answers system confirmations as
 * the user would, and waits for answers while running the main looper.
 */
final class ChannelHost {
    /**
     * Drives the activity's lifecycle; stop uses it to destroy the activity.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Filled by listen. The copy-on-write list lets the test read it while new events are still
     * being added.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();
    /** One step of the device while the UI waits: the main looper, and what the start example adds of the system. */
    Runnable step = ChannelHost::idle;

    private ChannelHost() {
        // The runtime lives for the process; each host starts from a fresh one.
        IndexingRuntime.instance = null;
        // setup() takes the activity through create, start and resume, so the engine and channels
        // exist once the constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The application of the running test (each test has its own). */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static ChannelHost start() {
        return new ChannelHost();
    }

    /** The device of most tests: the folder mounted with the media provider, all-files access granted, the app started. */
    static ChannelHost startOn(File folder) throws IOException {
        return startOn(folder, true);
    }

    static ChannelHost startOn(File folder, boolean mediaProvider) throws IOException {
        mount(folder, mediaProvider);
        // Access is granted before start, so the activity already has it when it is created.
        setAllFilesAccess(true);
        return start();
    }

    /** The engine's workers end with the host (an index run a restore started too), so the next host starts alone. */
    void stop() throws InterruptedException {
        LocalFileSearchEngine engine = activity.getSearchEngine();
        // Cancels first, then polls every 10 ms for up to a minute; once the minute is up, detach
        // goes ahead even if a worker is still running.
        engine.cancelIndex();
        long end = System.currentTimeMillis() + 60_000;
        while (engine.isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        engine.detach();
        // A test may already have destroyed the activity; this check keeps it from being destroyed
        // twice.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
        // Cleared again so the next host builds a new runtime.
        IndexingRuntime.instance = null;
    }

    /** One answer from the method channel: value, or error code/message/details, or not implemented. */
    static final class Answer implements MethodChannel.Result {
        /**
         * Volatile because the answer may be written on a different thread from the one polling
         * it. Each method writes done last, so a reader that sees done true also sees the value or
         * the error.
         */
        volatile boolean done;
        volatile boolean notImplemented;
        volatile Object value;
        volatile String code;
        volatile String message;
        volatile Object details;

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public void success(Object value) {
            this.value = value;
            done = true;
        }

        /** The value of a successful answer; an error or not implemented fails the test. */
        Object ok() {
            // An error is recognised by its non-null code; fail throws AssertionError, so nothing
            // after it runs.
            if (code != null || notImplemented) {
                fail(notImplemented ? "not implemented" : code + ": " + message);
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> map() {
            // Throws ClassCastException if the value is not a map; a null value comes back as
            // null.
            return (Map<String, Object>) ok();
        }
    }

    /** Sends a call without waiting, for answers that come only after a system screen returns. */
    Answer send(String method, Object arguments) {
        Answer answer = new Answer();
        // The Answer is the result callback; it stays not done until the app replies.
        activity.getFlutterEngine().getDartExecutor()
            .invokeMethod(MainActivity.METHOD_CHANNEL, method, arguments, answer);
        return answer;
    }

    /** Sends a call and waits for its answer; none within a minute fails the test. */
    Answer call(String method, Object arguments) {
        return await(send(method, arguments));
    }

    static Answer await(Answer answer) {
        // The deadline is checked only between idle turns, so a wait can run slightly past a
        // minute.
        long deadline = System.currentTimeMillis() + 60_000L;
        while (!answer.done) {
            if (System.currentTimeMillis() > deadline) {
                fail("no answer");
            }
            // Answers are delivered through the main looper, which runs only when it is idled
            // here.
            idle();
        }
        return answer;
    }

    /** Waits for the system confirmation the pending call asks, answers it as the user would, and waits for the call's answer. */
    Answer confirm(Answer pending, boolean confirm) {
        long deadline = System.currentTimeMillis() + 60_000L;
        // Loops until the media provider holds a pending request. If the call answers first, no
        // confirmation was asked and the test fails.
        while (!answerConfirmation(confirm)) {
            if (pending.done || System.currentTimeMillis() > deadline) {
                fail("no confirmation was asked: " + pending.code + " " + pending.message);
            }
            idle();
        }
        // After the confirmation, the call's own answer still has to arrive.
        return await(pending);
    }

    void listen() {
        // Every event is appended to events in the order it arrives.
        activity.getFlutterEngine().getDartExecutor().listen(MainActivity.EVENT_CHANNEL, events::add);
    }

    void cancel() {
        activity.getFlutterEngine().getDartExecutor().cancel(MainActivity.EVENT_CHANNEL);
    }

    /**
     * Waits, as the UI does, until the running jobs (index, photos, people) have ended. A completed
     * index starts the photo pass a moment later: the jobs must stay ended for a while.
     */
    void awaitJobs() {
        IndexingRuntime runtime = activity.indexingRuntime;
        // Needs 40 consecutive turns with no job running, and any running job resets the count.
        // With idle's 5 ms sleep that is at least 200 ms of quiet, long enough to see the photo
        // pass that starts after a completed index.
        for (int quiet = 0; quiet < 40; ) {
            step.run();
            quiet = runtime.isAnyJobRunning() ? 0 : quiet + 1;
        }
    }

    /**
     * The folder becomes the primary shared storage volume, as StorageManager and Environment report it,
     * with the system media provider over it (its volumes, version, generation and trash) unless a test
     * runs without one. Answers the folder's canonical path.
     */
    static File mount(File folder, boolean mediaProvider) throws IOException {
        // Canonical, so the volume's paths match the canonical paths that the app and the tests
        // build.
        File root = folder.getCanonicalFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // An absolute path is taken as it is: the folder becomes the external storage directory.
        ShadowEnvironment.addExternalDir(root.getAbsolutePath());
        StorageManager storageManager = context().getSystemService(StorageManager.class);
        // Clears any volumes from earlier setup, so only this one is reported.
        shadowOf(storageManager).resetStorageVolumeList();
        shadowOf(storageManager).addStorageVolume(
            new StorageVolumeBuilder("primary", root, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        if (mediaProvider) {
            // Registers MediaProvider under the authority "media".
            Robolectric.setupContentProvider(MediaProvider.class, "media");
        }
        return root;
    }

    static File mount(File folder) throws IOException {
        return mount(folder, true);
    }

    /**
     * The user's answer to the system confirmation the app is waiting for, if any: the media
     * provider carries it out, and the activity gets the result as from the system screen.
     */
    boolean answerConfirmation(boolean confirm) {
        // The most recently created provider instance; null when no provider was registered.
        MediaProvider provider = MediaProvider.current;
        if (provider == null || provider.pendingRequests.isEmpty()) {
            return false;
        }
        // Relies on the activity having started an intent sender for this request; its request
        // code routes the result to the waiting call.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // MediaProvider.answer gives the result code that the system screen would return for this
        // choice.
        activity.onActivityResult(requestCode, MediaProvider.answer(confirm), null);
        return true;
    }

    /**
     * What the user's switch in "All files access" settings does: the app-op becomes allowed, or
     * goes back to the platform default, under which the app holds no access.
     */
    static void setAllFilesAccess(boolean granted) {
        // Set for this app's uid and package together, the pair the app-op is recorded under.
        shadowOf(context().getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            context().getApplicationInfo().uid,
            context().getPackageName(),
            granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /** Runs what is posted to the main looper, giving worker threads a moment. */
    static void idle() {
        // Runs the posted work, sleeps 5 ms so worker threads can post their results, then runs
        // the looper again for those results.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file at the path under the mounted volume, its folders made. */
    static File onVolume(String relativePath) {
        // Resolves against the directory that mount set, so mount must come first.
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        // Creates missing parent folders; folders that already exist are left as they are.
        file.getParentFile().mkdirs();
        return file;
    }

    static File write(String relativePath, byte[] bytes) throws IOException {
        File file = onVolume(relativePath);
        // An existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    static File write(String relativePath, String text) throws IOException {
        return write(relativePath, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A red JPEG of the size. */
    static File writeJpeg(String relativePath, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = onVolume(relativePath);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90; if compression fails, the test fails here.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        return file;
    }

    /** A PDF of letter-size pages, each showing one line of Helvetica (made with PDFBox: Robolectric has no PdfDocument). */
    static File writePdf(String relativePath, String... lines) throws IOException {
        File file = onVolume(relativePath);
        try (PDDocument document = new PDDocument()) {
            // One letter-size page per line; with no lines the document is saved with no pages.
            for (String line : lines) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    // 48-point standard Helvetica, placed 72 points from the left and 600 from the
                    // bottom. Text the font cannot encode makes showText throw.
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 48);
                    content.newLineAtOffset(72, 600);
                    content.showText(line);
                    content.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    /** Writes the file's index row as an index run would, with its real size and time. */
    static File index(File file, String mimeType, String content, String contentSource) {
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("path", file.getPath());
        values.put("name", name);
        // Everything after the last dot: report.tar.gz gives gz, and a name with no dot gives the
        // whole name, because lastIndexOf answers −1.
        values.put("extension", name.substring(name.lastIndexOf('.') + 1));
        values.put("mime_type", mimeType);
        values.put("size", file.length());
        values.put("modified_at", file.lastModified());
        values.put("content", content);
        values.put("content_source", contentSource);
        // Opens its own database for this one row and closes it afterwards, so no connection stays
        // open after the call.
        FileIndexDatabase database = new FileIndexDatabase(context());
        // Replaces any existing row for the path.
        database.getWritableDatabase().insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        database.close();
        return file;
    }

    /** An indexed text file. */
    static File indexText(String relativePath, String text) throws IOException {
        // The text is both the file's bytes and its indexed content, with source plain_text.
        return index(write(relativePath, text), "text/plain", text, "plain_text");
    }

    /** An indexed red JPEG photo. */
    static File indexJpeg(String relativePath, int width, int height) throws IOException {
        // A photo has empty content and an empty content source.
        return index(writeJpeg(relativePath, width, height), "image/jpeg", "", "");
    }

    /**
     * Starts an index run of an engine of its own (no activity), whose statuses reach the queue, and
     * answers the run's terminal status (the first after this start's "preparing").
     */
    static Map<String, ?> index(LocalFileSearchEngine engine, BlockingQueue<Map<String, ?>> statuses)
            throws InterruptedException {
        // Cleared first, so statuses from an earlier run cannot be taken for this one.
        statuses.clear();
        assertTrue(engine.startIndex());
        boolean started = false;
        while (true) {
            // Each wait allows 180 s; if nothing arrives in that time, the test fails.
            Map<String, ?> status = statuses.poll(180, TimeUnit.SECONDS);
            assertNotNull("no terminal status", status);
            // Until this run's preparing status has been seen, started stays false, so any
            // terminal status before it is skipped.
            started = started || "preparing".equals(status.get("phase"));
            // Terminal means running is false and the phase is completed, cancelled or error;
            // statuses with any other phase are passed over.
            if (started && Boolean.FALSE.equals(status.get("running"))
                    && List.of("completed", "cancelled", "error").contains(status.get("phase"))) {
                return status;
            }
        }
    }

    /** The callback of an engine's search job: completes the future with the answer, or fails it with the failure. */
    @SuppressWarnings("unchecked")
    static Function2<Map<String, ?>, SearchFailure, Unit> into(CompletableFuture<Map<String, Object>> future) {
        return (result, failure) -> {
            // A failure wins over a result. Its toString becomes the AssertionError message, which
            // future.get then wraps in an ExecutionException.
            if (failure != null) {
                future.completeExceptionally(new AssertionError(failure.toString()));
            } else {
                future.complete((Map<String, Object>) result);
            }
            // The Kotlin function type requires Unit as its return value.
            return Unit.INSTANCE;
        };
    }

    static Map<String, Object> answer(CompletableFuture<Map<String, Object>> future) throws Exception {
        // Throws TimeoutException if no answer comes within 60 s.
        return future.get(60, TimeUnit.SECONDS);
    }

    /** The paths of a list of result rows. */
    @SuppressWarnings("unchecked")
    static List<Object> paths(Object results) {
        // Unchecked cast; answers each row's path, in row order.
        return ((List<Map<String, Object>>) results).stream().map(row -> row.get("path")).toList();
    }
}
