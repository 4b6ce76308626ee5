/*
 * Drives LocalFileSearchEngine over a mounted temp volume holding a text file, a hand-built .docx
 * and a PDF read through the ShadowPdfRenderer shadows, and checks runs through the status maps
 * the engine pushes to its callback. Every status goes into the events queue, which
 * ChannelHost.index drains until the run's terminal status; the callback can also cancel a run
 * when it sees the preparing phase. Tests cover counts and version bookkeeping, skipping unchanged
 * files, cancellation, thermal pauses, failure diagnostics, directory scope, removal and per-path
 * lookups. tearDown detaches the engine after each test.
 */
package io.quaveria.offlinefilesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import app.search.SearchException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/** Indexing jobs through the engine, on files written under one shared-storage volume. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class IndexJobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    // Filled by the engine's status callback; a blocking queue lets a test wait for the next
    // status with a timeout, as the thermal test does.
    private final LinkedBlockingQueue<Map<String, ?>> events = new LinkedBlockingQueue<>();
    private Context context;
    private File root;
    private File notes;
    private File report;
    private File scan;
    private LocalFileSearchEngine engine;
    // Set by a test before it starts a run; the callback clears it on the first preparing status
    // and cancels then, so only that one run is cancelled.
    private boolean cancelOnStart;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        root = ChannelHost.mount(temp.newFolder("emulated"));
        // Pictures exists but starts empty, so it still appears as a top-level directory of the
        // scan scope.
        new File(root, "Pictures").mkdirs();
        notes = ChannelHost.write("Documents/notes.txt", "Quarterly budget notes");
        report = ChannelHost.onVolume("Documents/report.docx");
        writeDocx(report, "Harbour inspection report");
        scan = ChannelHost.writePdf("Documents/scan.pdf", "INVOICE 42");
        engine = new LocalFileSearchEngine(context, status -> {
            events.add(status);
            if (cancelOnStart && "preparing".equals(status.get("phase"))) {
                // Clearing the flag before calling cancelIndex keeps any later preparing status
                // from cancelling again.
                cancelOnStart = false;
                engine.cancelIndex();
            }
            return Unit.INSTANCE;
        });
    }

    @After
    public void tearDown() {
        engine.detach();
    }

    // Writes a zip holding only a word/ directory entry and word/document.xml with one w:t run
    // carrying the given text, which is enough for the engine to extract that text, as the lookup
    // test expects.
    private static void writeDocx(File file, String text) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("word/"));
            // putNextEntry closes the open word/ entry before starting the document entry, so the
            // directory entry stays empty.
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
                    + "<w:body><w:p><w:r><w:t>" + text + "</w:t></w:r></w:p></w:body></w:document>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /** Starts a run and returns its terminal status. */
    private Map<String, ?> index() throws InterruptedException {
        return ChannelHost.index(engine, events);
    }

    @Test
    public void startIndexCompletesWithCountsAndVersionState() throws Exception {
        Map<String, ?> status = index();
        assertEquals("completed", status.get("phase"));
        // The volume holds three files (notes, report, scan), and on a first run all three are
        // scanned, extracted and stored.
        assertEquals(3L, status.get("scanned"));
        assertEquals(3L, status.get("indexed"));
        assertEquals(3L, status.get("storedFiles"));
        assertEquals(true, status.get("enumerationComplete"));
        // A completed run records the version it attempted as its completed version, which leaves
        // no refresh pending and saves a storage generation marker in the status preferences.
        assertEquals(status.get("attemptedVersion"), status.get("completedVersion"));
        assertEquals(false, engine.getStatus().get("needsRefresh"));
        assertNotNull(context.getSharedPreferences("offline_file_search_status", 0)
                .getString("indexed_storage_generation", null));
    }

    @Test
    public void unchangedFilesAreNotExtractedAgain() throws Exception {
        index();
        // Rewriting notes with new, longer text changes only that file, so the second run extracts
        // it alone and counts report and scan as unchanged.
        Files.write(notes.toPath(), "Revised budget notes, longer".getBytes(StandardCharsets.UTF_8));
        Map<String, ?> second = index();
        assertEquals("completed", second.get("phase"));
        assertEquals(2L, second.get("unchanged"));
        assertEquals(1L, second.get("indexed"));
        // The chunk read back holds the rewritten text, so the second extraction replaced the
        // first.
        assertEquals("Revised budget notes, longer",
                engine.withResolvedIndexedTextChunk(notes.getPath(), 0, 100, (file, chunk) -> chunk.text));
    }

    @Test
    public void cancelIndexEndsTheRunCancelled() throws Exception {
        cancelOnStart = true;
        Map<String, ?> status = index();
        // The cancel fires from the callback during preparing, before enumeration finishes, so the
        // run ends cancelled with enumerationComplete false.
        assertEquals("cancelled", status.get("phase"));
        assertEquals(false, status.get("enumerationComplete"));
        // With the run over, a second cancelIndex has nothing to cancel and returns false, and the
        // interrupted run leaves needsRefresh set.
        assertFalse(engine.cancelIndex());
        assertEquals(true, engine.getStatus().get("needsRefresh"));
    }

    @Test
    public void aSevereThermalStatusPausesTheRunUntilTheDeviceCools() throws Exception {
        ShadowPowerManager power = shadowOf(context.getSystemService(PowerManager.class));
        // The severe status is set before the run starts; the loop skips other statuses until
        // thermal_paused, and a 60 second timeout yields null, which fails the assertNotNull.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        events.clear();
        assertTrue(engine.startIndex());
        Map<String, ?> status;
        do {
            status = events.poll(60, TimeUnit.SECONDS);
        } while (status != null && !"thermal_paused".equals(status.get("phase")));
        assertNotNull(status);
        // Moderate is still too warm to resume; light is not.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        // The 2.5 second sleep gives the engine time to react to the moderate status before the
        // phase is checked as still paused.
        Thread.sleep(2_500);
        assertEquals("thermal_paused", engine.getStatus().get("phase"));
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
        do {
            status = events.poll(60, TimeUnit.SECONDS);
        } while (status != null && !Boolean.FALSE.equals(status.get("running")));
        assertEquals("completed", status.get("phase"));
    }

    @Test
    public void indexDiagnosticsCountFailingFilesByReasonAndType() throws Exception {
        // A .docx that is not a zip is counted as one non-retryable failure with reason
        // malformed_document and type docx, and the run still completes.
        Files.write(new File(root, "Documents/broken.docx").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        Map<String, ?> status = index();
        assertEquals("completed", status.get("phase"));
        Map<String, ?> diagnostics = engine.indexDiagnostics();
        assertEquals(1, diagnostics.get("failureCount"));
        assertEquals(0, diagnostics.get("retryableFailureCount"));
        // Documents and Pictures are the two included top-level directories.
        assertEquals(2, diagnostics.get("includedDirectoryCount"));
        // Failures are grouped by reason and file type, each group carrying its total and its
        // retryable count.
        assertEquals(List.of(Map.of("reason", "malformed_document", "fileType", "docx", "count", 1, "retryableCount", 0)),
                diagnostics.get("failures"));
    }

    @Test
    public void scanScopeListsTopLevelDirectoriesAndExcludedOnesAreNotIndexed() throws Exception {
        File pictures = new File(root, "Pictures");
        Files.write(new File(pictures, "list.md").toPath(), "groceries".getBytes(StandardCharsets.UTF_8));
        List<Map<String, Object>> scope = engine.scanScope();
        assertEquals(List.of("Documents", "Pictures"), scope.stream().map(d -> d.get("name")).toList());
        assertEquals("Internal storage", scope.get(0).get("storageName"));

        assertTrue(engine.setScanDirectoryIncluded(pictures.getPath(), false));
        // Music does not exist on the volume, so excluding it returns false.
        assertFalse(engine.setScanDirectoryIncluded(new File(root, "Music").getPath(), false));
        // Entry 1 is Pictures, now marked not included.
        assertEquals(false, engine.scanScope().get(1).get("included"));
        index();
        // list.md lies under the excluded Pictures directory, so the run skips it while files
        // under Documents are still indexed.
        assertFalse(engine.isIndexedPath(new File(pictures, "list.md").getPath()));
        assertTrue(engine.isIndexedPath(notes.getPath()));

        assertTrue(engine.setScanDirectoryIncluded(pictures.getPath(), true));
        index();
        assertTrue(engine.isIndexedPath(new File(pictures, "list.md").getPath()));
        // Sending the current selection again succeeds without marking the index outdated.
        assertTrue(engine.setScanDirectoryIncluded(pictures.getPath(), true));
        assertEquals(false, engine.getStatus().get("changesDetected"));
    }

    @Test
    public void removeIndexedPathsAndTheLookUps() throws Exception {
        index();
        // After one run the engine answers per-path lookups: the MIME type, the stored file name
        // and the first text chunk of the docx and of the PDF.
        assertEquals("text/plain", engine.mimeTypeForPath(notes.getPath()));
        assertEquals("report.docx", engine.withResolvedIndexedFile(report.getPath(), file -> file.record.name));
        assertEquals("Harbour inspection report",
                engine.withResolvedIndexedTextChunk(report.getPath(), 0, 100, (file, chunk) -> chunk.text.trim()));
        // The PDF text comes through the shadowed renderer, so only containment of the printed
        // string is checked.
        assertTrue(engine.withResolvedIndexedTextChunk(scan.getPath(), 0, 100, (file, chunk) -> chunk.text)
                .contains("INVOICE 42"));

        // removeIndexedPaths returns how many paths it removed. After it, storedFiles drops from 3
        // to 2 and resolving the path throws SearchException with code NOT_INDEXED.
        assertEquals(1, engine.removeIndexedPaths(List.of(notes.getPath())));
        assertFalse(engine.isIndexedPath(notes.getPath()));
        assertEquals(2L, engine.getStatus().get("storedFiles"));
        try {
            engine.withResolvedIndexedFile(notes.getPath(), file -> file);
            fail();
        } catch (SearchException expected) {
            assertEquals("NOT_INDEXED", expected.code);
        }
    }
}
