/*
 * Runs FileIndexDatabase on a fresh Robolectric application database for each test, seeds rows
 * straight into its tables, then calls its removal and failure bookkeeping. One test checks that
 * removing a path reaches every table keyed by path and drops identities whose faces are all gone.
 * The other checks that completing a scan keeps only the failures recorded under that scan number.
 */
package app.search;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The index bookkeeping the index jobs rest on: removal of a path everywhere and failure pruning. */
@RunWith(RobolectricTestRunner.class)
public class FileIndexDatabaseTest {
    private FileIndexDatabase database;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        database = new FileIndexDatabase(RuntimeEnvironment.getApplication());
        // Opening the writable database creates the schema that the raw inserts below depend on.
        db = database.getWritableDatabase();
    }

    @After
    public void tearDown() {
        database.close();
    }

    /**
     * Pairs alternate column name and value, and every value is stored as its String.valueOf text,
     * so 0.9 goes in as "0.9". An odd count reads past the end of the array.
     */
    private void row(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        // insertOrThrow throws on a constraint failure, so a malformed fixture fails the test at
        // once.
        db.insertOrThrow(table, null, values);
    }

    private long count(String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void removePathsClearsEveryPathTableAndPeopleLeftWithoutFaces() {
        for (String path : new String[]{"/s/a.jpg", "/s/b.jpg"}) {
            row("files", "path", path);
            row("person_faces", "path", path, "identity_id", path.equals("/s/a.jpg") ? "p1" : "p2");
        }
        row("visual_concepts", "path", "/s/a.jpg", "concept_id", "beach", "alias", "beach", "score", 0.9);
        row("image_embeddings", "path", "/s/a.jpg", "view_index", 0, "vector", "x");
        row("person_identities", "identity_id", "p1");
        row("person_identities", "identity_id", "p2");
        // Gives a.jpg a failure row, so removal must clear index_failures too.
        database.recordFailure("/s/a.jpg", "ocr_failed", "jpg", true, 1L);

        // Only indexed paths count: gone.txt has no row, so the answer is 1. The callback does
        // nothing.
        assertEquals(1, database.removePaths(List.of("/s/a.jpg", "/s/gone.txt"), () -> Unit.INSTANCE));
        // Expected: b.jpg keeps its files and person_faces rows, p2 stays because it still has
        // b.jpg's face, and p1 goes with its only face.
        assertEquals(List.of(1L, 0L, 0L, 0L, 1L, 1L), List.of(count("files"), count("visual_concepts"),
                count("image_embeddings"), count("index_failures"), count("person_faces"), count("person_identities")));
    }

    @Test
    public void completeScanDropsOnlyFailuresNotSeenInThatScan() {
        // old.pdf was last seen in scan 5; new.docx is recorded twice in scan 7.
        database.recordFailure("/s/old.pdf", "pdf_failed", "pdf", false, 5L);
        database.recordFailure("/s/new.docx", "malformed_document", "docx", false, 7L);
        database.recordFailure("/s/new.docx", "io_error", "docx", true, 7L);
        database.completeScan(7L);
        assertEquals(List.of("/s/new.docx"), database.pendingFailurePaths());
        // The two records of new.docx yield one summary, and it shows the later reason, io_error.
        assertEquals(List.of(new IndexFailureSummary(1, 1, "io_error", "docx")), database.failureSummaries());
    }
}
