/*
 * Owns the app's SQLite index: it creates the tables, keeps scan bookkeeping (fingerprints,
 * failure rows, path removal), answers searches and the empty-screen overview, and stores photo
 * and people analysis. Search SQL is assembled as text, while the values for its ? marks collect
 * in argument lists handed along to the clause builders. bindArgs turns those values into strings,
 * so SQL text and values must be added in the same order. Embeddings are stored as little-endian
 * float blobs written by encodeVector and read by decodeVector. Multi-row writes each run in a
 * single transaction.
 */
package app.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import search.ImageAnalyzer;
import search.Mapper;

/** The file index: SQLite tables for indexed files, image meaning, photo and people analysis. */
public class FileIndexDatabase extends SQLiteOpenHelper {
    public final Context context;

    public FileIndexDatabase(Context context) {
        // Both the helper and the field use the application context, so an Activity passed in is
        // not retained. The database file is opened at schema version 1, and onCreate runs only
        // when the file is first created.
        super(context.getApplicationContext(), "offline_file_search.db", null, 1);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // latitude and longitude alone have no default, so an unknown position stays NULL and
        // indexedFile returns it as null. The text columns default to ''.
        db.execSQL("CREATE TABLE files (path TEXT PRIMARY KEY, name TEXT DEFAULT '', extension TEXT DEFAULT '', mime_type TEXT DEFAULT '', size INTEGER DEFAULT 0, modified_at INTEGER DEFAULT 0, content TEXT DEFAULT '', semantic_content TEXT DEFAULT '', captured_at INTEGER DEFAULT 0, latitude REAL, longitude REAL, country_code TEXT DEFAULT '', country_name TEXT DEFAULT '', country_name_en TEXT DEFAULT '', location_content TEXT DEFAULT '', location_display_name TEXT DEFAULT '', content_source TEXT DEFAULT '', extraction_version INTEGER DEFAULT 0, last_seen_scan INTEGER DEFAULT 0, indexed_at INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX files_mime_type ON files (mime_type)");
        db.execSQL("CREATE INDEX files_captured_modified ON files (captured_at, modified_at)");
        // The UNIQUE triple lets one path hold several aliases of one concept, but each (path,
        // concept, alias) only once. Lookups by concept id ignore case through the NOCASE index.
        db.execSQL("CREATE TABLE visual_concepts (path TEXT, concept_id TEXT, alias TEXT, score REAL, UNIQUE (path, concept_id, alias))");
        db.execSQL("CREATE INDEX visual_concepts_concept ON visual_concepts (concept_id COLLATE NOCASE)");
        db.execSQL("CREATE INDEX visual_concepts_path ON visual_concepts (path)");
        // There is one row per view of an image; imageMatches reads all views and keeps the best
        // score per path.
        db.execSQL("CREATE TABLE image_embeddings (path TEXT, view_index INTEGER, vector BLOB, PRIMARY KEY (path, view_index))");
        db.execSQL("CREATE TABLE photo_analysis (path TEXT PRIMARY KEY, size INTEGER, modified_at INTEGER, perceptual_hash INTEGER, width INTEGER, height INTEGER, sharpness REAL, exposure REAL, quality_score REAL, content_hash TEXT DEFAULT '')");
        db.execSQL("CREATE TABLE photo_best_shot (path TEXT PRIMARY KEY, size INTEGER, modified_at INTEGER, technical_sharpness REAL, face_detection_succeeded INTEGER, face_count INTEGER, evaluated_eye_count INTEGER, minimum_eye_open REAL, face_sharpness REAL, analysis_version INTEGER)");
        db.execSQL("CREATE TABLE index_failures (path TEXT PRIMARY KEY, reason TEXT, file_type TEXT, retryable INTEGER, last_seen_scan INTEGER, updated_at INTEGER)");
        db.execSQL("CREATE INDEX index_failures_scan ON index_failures (last_seen_scan)");
        db.execSQL("CREATE TABLE person_photo_analysis (path TEXT PRIMARY KEY, size INTEGER, modified_at INTEGER, face_count INTEGER, analysis_version INTEGER, analyzed_at INTEGER)");
        // identity_id '' marks a face not yet given to a person. This is the same empty test
        // FaceClustering.assignIdentities uses to collect unassigned faces.
        db.execSQL("CREATE TABLE person_faces (face_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, face_index INTEGER, size INTEGER, modified_at INTEGER, bound_left REAL, bound_top REAL, bound_right REAL, bound_bottom REAL, quality_score REAL, embedding BLOB, identity_id TEXT NOT NULL DEFAULT '', assignment_locked INTEGER DEFAULT 0, excluded INTEGER DEFAULT 0, analysis_version INTEGER, analyzed_at INTEGER)");
        db.execSQL("CREATE INDEX person_faces_path ON person_faces (path)");
        db.execSQL("CREATE INDEX person_faces_identity ON person_faces (identity_id)");
        db.execSQL("CREATE TABLE person_identities (identity_id TEXT PRIMARY KEY, name TEXT NOT NULL DEFAULT '', hidden INTEGER DEFAULT 0, created_at INTEGER DEFAULT 0, updated_at INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- index: files, failures, vectors (index issue) ----

    /** Tables whose rows are keyed by a file path; removePaths clears a path from each of them. */
    private static final String[] PATH_TABLES = {"files", "visual_concepts", "image_embeddings", "photo_analysis",
            "photo_best_shot", "index_failures", "person_faces", "person_photo_analysis"};

    /** path -> (size, modified_at, extraction_version) of every indexed file; the caller edits the map. */
    public Map<String, FileFingerprint> indexedFingerprints() {
        // A new HashMap is built from a full scan of files on every call, so changes the caller
        // makes never reach the database.
        HashMap<String, FileFingerprint> fingerprints = new HashMap<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT path, size, modified_at, extraction_version FROM files", null);
        try {
            while (cursor.moveToNext()) {
                fingerprints.put(cursor.getString(0), new FileFingerprint(cursor.getLong(1), cursor.getLong(2), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return fingerprints;
    }

    /** Paths with a failure row, retryable or not. */
    public List<String> pendingFailurePaths() {
        ArrayList<String> paths = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT path FROM index_failures", null);
        try {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return paths;
    }

    /** Writes the one failure row of a path, seen in scan scanId. */
    public void recordFailure(String path, String reason, String fileType, boolean retryable, long scanId) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("reason", reason);
        values.put("file_type", fileType);
        values.put("retryable", retryable ? 1 : 0);
        values.put("last_seen_scan", scanId);
        values.put("updated_at", System.currentTimeMillis());
        // CONFLICT_REPLACE on the path key overwrites an older failure, so a path keeps only its
        // latest reason and scan id. updated_at is wall-clock time, not the scan id.
        getWritableDatabase().insertWithOnConflict("index_failures", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes the paths from every path-keyed table, then the people left without faces. Works in
     * chunks of at most 998 paths, calling checkActive before each; returns the number of files
     * rows deleted.
     */
    public int removePaths(Collection<String> paths, Function0<Unit> checkActive) {
        ArrayList<String> all = new ArrayList<>(paths);
        SQLiteDatabase db = getWritableDatabase();
        int removed = 0;
        // Each DELETE binds one value per path in the chunk. With 2,500 paths the chunks are 998,
        // 998 and 504, and every chunk runs the eight table deletes.
        for (int start = 0; start < all.size(); start += 998) {
            // If checkActive throws, chunks already committed stay deleted and the remaining paths
            // are left untouched.
            checkActive.invoke();
            String[] chunk = all.subList(start, Math.min(start + 998, all.size())).toArray(new String[0]);
            String placeholders = placeholders(chunk.length);
            // One transaction per chunk makes a path disappear from all eight tables together or
            // from none.
            db.beginTransaction();
            try {
                for (String table : PATH_TABLES) {
                    int count = db.delete(table, "path IN (" + placeholders + ")", chunk);
                    if (table.equals("files")) {
                        // Only files rows are counted; deletes from the other tables are not
                        // reported.
                        removed += count;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (!all.isEmpty()) {
            // Runs once after all chunks, outside their transactions, and only when some path was
            // given. It drops every identity, named or not, that no longer has any face row.
            db.delete("person_identities", "identity_id NOT IN (SELECT DISTINCT identity_id FROM person_faces)", null);
        }
        return removed;
    }

    /** After a fully read scan: drops the failure rows that this scan did not see again. */
    public void completeScan(long scanId) {
        // scanId must grow from scan to scan. recordFailure stamped this scan's failures with
        // scanId, so with scanId 7, rows from scan 6 or earlier go and rows from scan 7 stay.
        getWritableDatabase().delete("index_failures", "last_seen_scan < ?", new String[]{String.valueOf(scanId)});
    }

    /** The stored record of one path, or null when it is not indexed. */
    public IndexedFilePreviewRecord indexedFile(String path) {
        // length(content) returns only the text length, so the possibly large content column is
        // not copied into the cursor.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT path, name, extension, mime_type, size, modified_at, content_source, semantic_content, length(content), captured_at, country_code, country_name, country_name_en, location_display_name, latitude, longitude FROM files WHERE path = ? LIMIT 1", new String[]{path});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Text columns pass through text, so NULL becomes "". latitude and longitude keep null
            // to tell no position apart from 0.0.
            return new IndexedFilePreviewRecord(cursor.getString(0), text(cursor, 1), text(cursor, 2), text(cursor, 3),
                    cursor.getLong(4), cursor.getLong(5), text(cursor, 6), text(cursor, 7), cursor.getInt(8),
                    cursor.getLong(9), text(cursor, 10), text(cursor, 11), text(cursor, 12), text(cursor, 13),
                    cursor.isNull(14) ? null : cursor.getDouble(14), cursor.isNull(15) ? null : cursor.getDouble(15));
        } finally {
            cursor.close();
        }
    }

    private static String text(Cursor cursor, int column) {
        String value = cursor.getString(column);
        return value == null ? "" : value;
    }

    /** Failure counts grouped by reason and file type. */
    public List<IndexFailureSummary> failureSummaries() {
        ArrayList<IndexFailureSummary> summaries = new ArrayList<>();
        // SUM(retryable) counts the retryable rows because retryable is stored as 0 or 1. The
        // largest groups come first, with ties ordered by reason and then type.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT reason, file_type, COUNT(*), SUM(retryable) FROM index_failures GROUP BY reason, file_type ORDER BY COUNT(*) DESC, reason, file_type", null);
        try {
            while (cursor.moveToNext()) {
                // The constructor takes the two counts first, so the cursor indexes run 2, 3, 0, 1
                // rather than in SELECT order.
                summaries.add(new IndexFailureSummary(cursor.getInt(2), cursor.getInt(3), cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return summaries;
    }

    public long fileCount() {
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM files", null);
    }

    /** Little-endian float32 bytes. */
    public static byte[] encodeVector(float[] vector) {
        // Each float takes four bytes, so a 512-value vector becomes 2,048 bytes. The buffer is
        // filled exactly, so array returns no spare bytes.
        ByteBuffer buffer = ByteBuffer.allocate(vector.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : vector) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    /** The inverse of encodeVector; null for null, empty or a length that is not a multiple of 4. */
    public static float[] decodeVector(byte[] bytes) {
        // A 10-byte blob fails the multiple-of-4 test and gives null, which imageMatches treats as
        // a missing embedding and skips.
        if (bytes == null || bytes.length == 0 || bytes.length % 4 != 0) {
            return null;
        }
        float[] vector = new float[bytes.length / 4];
        // The order must be set before asFloatBuffer, whose view takes the byte order current at
        // that moment.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(vector);
        return vector;
    }

    /** Writes (replaces) the photo_analysis row of one image. */
    public static void writePhotoAnalysis(SQLiteDatabase db, PhotoAnalysisRecord analysis) {
        // Uses the caller's database and opens no transaction of its own; saveFingerprints
        // supplies one around a whole batch.
        ContentValues values = new ContentValues();
        values.put("path", analysis.path);
        values.put("size", analysis.size);
        values.put("modified_at", analysis.modifiedAt);
        values.put("perceptual_hash", analysis.perceptualHash);
        values.put("width", analysis.width);
        values.put("height", analysis.height);
        values.put("sharpness", analysis.sharpness);
        values.put("exposure", analysis.exposure);
        values.put("quality_score", analysis.qualityScore);
        values.put("content_hash", analysis.contentHash);
        db.insertWithOnConflict("photo_analysis", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * WHERE fragment (unqualified columns of files) selecting one file type: image, video, pdf,
     * word, spreadsheet, presentation or document; any other type selects every file.
     */
    public static SqlFragment typeFilter(String type) {
        // Case labels are lower case and exact, so callers lower-case the type first. "all",
        // "recent" and unknown types reach the default.
        ArrayList<Object> args = new ArrayList<>();
        String mimePrefix = null;
        Collection<?> extensions;
        switch (type) {
            case "image":
                mimePrefix = "image/%";
                extensions = ImageAnalyzer.imageExtensions;
                break;
            case "video":
                mimePrefix = "video/%";
                extensions = ImageAnalyzer.videoExtensions;
                break;
            case "pdf":
                extensions = Collections.singletonList("pdf");
                break;
            case "word":
                extensions = Collections.singletonList("docx");
                break;
            case "spreadsheet":
                extensions = Collections.singletonList("xlsx");
                break;
            case "presentation":
                extensions = Collections.singletonList("pptx");
                break;
            case "document":
                ArrayList<Object> documents = new ArrayList<>(ImageAnalyzer.textExtensions);
                documents.addAll(ImageAnalyzer.officeExtensions);
                documents.add("pdf");
                extensions = documents;
                break;
            default:
                // "1 = 1" with no values keeps the fragment valid wherever it is placed after
                // WHERE or joined with AND.
                return new SqlFragment("1 = 1", args);
        }
        // For "pdf" this gives "extension IN (?)" with [pdf]. image and video add " OR mime_type
        // LIKE ?", so the result holds a bare OR and must be parenthesised before it is ANDed, as
        // searchWhere does.
        StringBuilder sql = new StringBuilder("extension IN (");
        boolean first = true;
        for (Object extension : extensions) {
            sql.append(first ? "?" : ",?");
            args.add(extension);
            first = false;
        }
        sql.append(")");
        if (mimePrefix != null) {
            sql.append(" OR mime_type LIKE ?");
            args.add(mimePrefix);
        }
        return new SqlFragment(sql.toString(), args);
    }

    /** Escapes \, % and _ for LIKE ... ESCAPE '\'. */
    public static String escapeLike(String value) {
        // The backslash is doubled first; done later, it would also double the backslashes just
        // added. Example: 50%_x becomes 50\%\_x.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    // ---- search: search, searchGrouped, quickSearchOverview, imageMatches, aliases (search issue) ----

    /** Built-in alias to concept id entries; they override the aliases of the concepts asset. */
    public static final Map<String, String> defaultAliases = Map.of("人", "person");

    /** Image-meaning matches below this cosine similarity are dropped. */
    private static final float IMAGE_MATCH_THRESHOLD = 0.2f;
    /** At most this many image-meaning matches take part in one search (each is a bind value). */
    private static final int IMAGE_MATCH_LIMIT = 200;
    /**
     * This is the row limit for each type group in searchGrouped; the group's total still counts
     * every match.
     */
    private static final int GROUP_LIMIT = 50;
    /**
     * This caps both the recent files and the places lists of quickSearchOverview.
     */
    private static final int OVERVIEW_LIMIT = 20;
    /**
     * These are eight columns, indexes 0 to 7. Every query using them appends a ninth score
     * column, which fileRow reads at index 8.
     */
    private static final String FILE_COLUMNS = "files.path, name, extension, mime_type, size, modified_at, captured_at, location_display_name";
    /**
     * A file with captured_at 0 is dated by modified_at for both the date filter and time sorting.
     */
    private static final String FILE_TIME = "(CASE WHEN captured_at > 0 THEN captured_at ELSE modified_at END)";

    /** Concept id to display prompt, from the concepts asset (empty when it cannot be read). */
    public final kotlin.Lazy conceptLabels = kotlin.LazyKt.lazy((kotlin.jvm.functions.Function0) new ModelLoadTask(0, this, FileIndexDatabase.class,
            "loadConceptLabels", "loadConceptLabels()Ljava/util/Map;", 0, 6));

    /** The query parser with the concept aliases of the asset and the defaults. */
    public final kotlin.Lazy<QueryParser> visualQueryTranslator = kotlin.LazyKt.lazy((kotlin.jvm.functions.Function0) new ModelResourceLoader(this, 2));

    /**
     * One page of files matching the query and the filters, best first: every query token must
     * match (or the file is an image-meaning candidate).
     */
    public Map<String, Object> search(String query, int page, int pageSize, String typeFilter, String dateFilter,
            String locationFilter, boolean includeLivePhotoVideos, List<SemanticCandidate> semanticCandidates) {
        // The tokens and inferredFilter of the parsed query drive both the WHERE clause and the
        // score.
        ParsedSearchQuery parsed = visualQueryTranslator.getValue().parse(query, true);
        String type = typeFilter.toLowerCase(Locale.ROOT);
        // An inferred type only replaces "all"; an explicit type filter from the caller wins over
        // what the query implies.
        if (type.equals("all") && parsed.inferredFilter != null) {
            type = parsed.inferredFilter;
        }
        // Example: page 2 and pageSize 20 give offset 40. A negative page reads from 0, and a
        // pageSize of 0 becomes 1. The long cast keeps a large page from overflowing int.
        int size = Math.max(pageSize, 1);
        long offset = Math.max(page, 0) * (long) size;
        ArrayList<Object> whereArgs = new ArrayList<>();
        // whereArgs fills in the order the ? marks appear in where, and both the count and the
        // page query then reuse it unchanged.
        String where = searchWhere(parsed, type, dateFilter, locationFilter, new SearchClauseBuilder(whereArgs, this, 1),
                includeLivePhotoVideos, semanticCandidates, whereArgs);
        long total;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM files WHERE " + where, bindArgs(whereArgs))) {
            total = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
        List<Map<String, Object>> results = searchRows(parsed, type, where, whereArgs, semanticCandidates, "relevance", size, offset);
        LinkedHashMap<String, Object> answer = new LinkedHashMap<>();
        answer.put("query", query);
        answer.put("page", Math.max(page, 0));
        answer.put("pageSize", size);
        answer.put("total", total);
        // Example: offset 40, 20 results and total 75 give 60 < 75, so more pages follow.
        answer.put("hasMore", offset + results.size() < total);
        answer.put("inferredType", parsed.inferredFilter);
        answer.put("terms", termLabels(parsed));
        answer.put("results", results);
        return answer;
    }

    /** The query's matches grouped by type: one group per requested type, in the given sort. */
    public Map<String, Object> searchGrouped(String query, String sort, List<String> types, String locationFilter,
            boolean includeLivePhotoVideos, List<SemanticCandidate> semanticCandidates) {
        ParsedSearchQuery parsed = visualQueryTranslator.getValue().parse(query, true);
        ArrayList<Object> groups = new ArrayList<>();
        for (String requested : types) {
            String type = requested.toLowerCase(Locale.ROOT);
            ArrayList<Object> whereArgs = new ArrayList<>();
            // Each type gets a fresh argument list because its WHERE is rebuilt. The date filter
            // is fixed to "all", so groups have no date limit.
            String where = searchWhere(parsed, type, "all", locationFilter, new SearchClauseBuilder(whereArgs, this, 3),
                    includeLivePhotoVideos, semanticCandidates, whereArgs);
            long total;
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM files WHERE " + where, bindArgs(whereArgs))) {
                total = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
            }
            LinkedHashMap<String, Object> group = new LinkedHashMap<>();
            group.put("type", requested);
            group.put("total", total);
            // Every group starts at offset 0 and holds at most GROUP_LIMIT rows.
            group.put("results", searchRows(parsed, type, where, whereArgs, semanticCandidates, sort, GROUP_LIMIT, 0));
            groups.add(group);
        }
        LinkedHashMap<String, Object> answer = new LinkedHashMap<>();
        answer.put("query", query);
        answer.put("sort", sort);
        answer.put("terms", termLabels(parsed));
        answer.put("groups", groups);
        return answer;
    }

    /**
     * What the empty search screen shows: the number of files of each type, the newest files, the
     * places and the named people of the index.
     */
    public Map<String, Object> quickSearchOverview() {
        SQLiteDatabase db = getReadableDatabase();
        LinkedHashMap<String, Object> counts = new LinkedHashMap<>();
        // The type counts can overlap, since document takes in pdf and the office extensions, so
        // they need not add up to totalFiles.
        long totalFiles = fileCount();
        for (String type : new String[]{"image", "video", "document", "pdf", "word", "spreadsheet", "presentation"}) {
            SqlFragment filter = typeFilter(type);
            try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM files WHERE " + filter.sql, bindArgs(filter.args))) {
                counts.put(type, cursor.moveToFirst() ? cursor.getLong(0) : 0L);
            }
        }
        ArrayList<Object> recent = new ArrayList<>();
        // The literal 0 fills the score column, so fileRow can read index 8 just as it does for
        // search rows.
        try (Cursor cursor = db.rawQuery("SELECT " + FILE_COLUMNS + ", 0 FROM files ORDER BY " + FILE_TIME + " DESC LIMIT "
                + OVERVIEW_LIMIT, null)) {
            while (cursor.moveToNext()) {
                recent.add(fileRow(cursor));
            }
        }
        ArrayList<Object> places = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT location_display_name, COUNT(*) FROM files WHERE location_display_name != ''"
                + " GROUP BY location_display_name ORDER BY COUNT(*) DESC, location_display_name LIMIT " + OVERVIEW_LIMIT, null)) {
            while (cursor.moveToNext()) {
                LinkedHashMap<String, Object> place = new LinkedHashMap<>();
                place.put("name", cursor.getString(0));
                place.put("count", cursor.getLong(1));
                places.add(place);
            }
        }
        LinkedHashMap<String, GroupRows> people = new LinkedHashMap<>();
        // Only named, visible people with non-excluded faces of files still indexed are listed.
        // Rows come sorted by name, then by the newest file first.
        try (Cursor cursor = db.rawQuery("SELECT person_identity.identity_id, person_identity.name, person_face.path FROM person_faces person_face"
                + " JOIN person_identities person_identity ON person_identity.identity_id = person_face.identity_id"
                + " JOIN files ON files.path = person_face.path"
                + " WHERE person_face.excluded = 0 AND person_identity.hidden = 0 AND person_identity.name != ''"
                + " ORDER BY person_identity.name COLLATE NOCASE, CASE WHEN files.captured_at > 0 THEN files.captured_at ELSE files.modified_at END DESC", null)) {
            while (cursor.moveToNext()) {
                GroupRows rows = people.get(cursor.getString(0));
                if (rows == null) {
                    rows = new GroupRows();
                    rows.name = cursor.getString(1);
                    people.put(cursor.getString(0), rows);
                }
                // The map is keyed by path, so count is the number of distinct photos, not faces.
                rows.membersByPath.put(cursor.getString(2), Boolean.TRUE);
            }
        }
        ArrayList<Object> persons = new ArrayList<>();
        for (Map.Entry<String, GroupRows> entry : people.entrySet()) {
            LinkedHashMap<String, Object> person = new LinkedHashMap<>();
            person.put("identityId", entry.getKey());
            person.put("name", entry.getValue().name);
            person.put("count", entry.getValue().membersByPath.size());
            // A person entry is created only while adding a row, so its key set is never empty
            // here.
            person.put("coverPath", entry.getValue().membersByPath.keySet().iterator().next());
            persons.add(person);
        }
        LinkedHashMap<String, Object> answer = new LinkedHashMap<>();
        answer.put("totalFiles", totalFiles);
        answer.put("typeCounts", counts);
        answer.put("recent", recent);
        answer.put("places", places);
        answer.put("people", persons);
        return answer;
    }

    /**
     * Images whose stored embedding is close to the unit query vector: the best view of each path,
     * at or above the threshold, best first.
     */
    public List<SemanticCandidate> imageMatches(float[] vector) {
        LinkedHashMap<String, Float> best = new LinkedHashMap<>();
        // Every stored embedding is decoded on each call, so the cost grows with the number of
        // indexed views.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT path, vector FROM image_embeddings", null)) {
            while (cursor.moveToNext()) {
                float[] embedding = decodeVector(cursor.getBlob(1));
                if (embedding == null) {
                    continue;
                }
                float score = FaceClustering.similarity(vector, embedding);
                Float previous = best.get(cursor.getString(0));
                // Only the highest view score per path is kept. A path whose views all fail to
                // decode never appears.
                if (previous == null || score > previous) {
                    best.put(cursor.getString(0), score);
                }
            }
        }
        ScoreThresholdPredicate keep = new ScoreThresholdPredicate(IMAGE_MATCH_THRESHOLD);
        ArrayList<SemanticCandidate> matches = new ArrayList<>();
        for (Map.Entry<String, Float> entry : best.entrySet()) {
            if ((Boolean) keep.invoke(entry)) {
                matches.add(new SemanticCandidate(entry.getKey(), entry.getValue()));
            }
        }
        matches.sort((a, b) -> Float.compare(b.score, a.score));
        // The sublist is copied so the result does not keep the larger list alive.
        return matches.size() > IMAGE_MATCH_LIMIT ? new ArrayList<>(matches.subList(0, IMAGE_MATCH_LIMIT)) : matches;
    }

    /**
     * The WHERE clause of a search, its values appended to whereArgs: the type, date and place
     * filters, the live-photo companion rule, and every token (or an image-meaning candidate).
     */
    private String searchWhere(ParsedSearchQuery parsed, String type, String dateFilter, String locationFilter,
            SearchClauseBuilder locationClause, boolean includeLivePhotoVideos, List<SemanticCandidate> semanticCandidates,
            ArrayList<Object> whereArgs) {
        ArrayList<String> clauses = new ArrayList<>();
        // "recent" only changes the sort (see searchRows), so, like "all", it adds no type clause.
        if (!type.equals("all") && !type.equals("recent")) {
            SqlFragment filter = typeFilter(type);
            clauses.add("(" + filter.sql + ")");
            whereArgs.addAll(filter.args);
        }
        // An unknown date filter gives 0 and no clause. bindArgs binds every value as text, and
        // FILE_TIME is an expression without column affinity, so CAST makes the comparison
        // numeric.
        long since = dateSince(dateFilter.toLowerCase(Locale.ROOT));
        if (since > 0) {
            clauses.add(FILE_TIME + " >= CAST(? AS INTEGER)");
            whereArgs.add(since);
        }
        // A blank or "all" location adds nothing. Otherwise the trimmed text is wrapped as a
        // single token for the location clause.
        if (!locationFilter.isBlank() && !locationFilter.equalsIgnoreCase("all")) {
            clauses.add((String) locationClause.invoke(new SearchQueryToken(locationFilter.trim(), false, null, false)));
        }
        if (!includeLivePhotoVideos) {
            SqlFragment video = typeFilter("video");
            SqlFragment image = typeFilter("image");
            // A video sharing its folder and base name with an image is that live photo's motion part.
            // The range on live.path lets the primary key find the files beside the video.
            String base = "substr(files.path, 1, length(files.path) - length(files.extension))";
            // Example: for /a/IMG_1.mov with extension mov the base is /a/IMG_1., and an image
            // /a/IMG_1.jpg shares that base, so the video is hidden.
            clauses.add("NOT ((" + video.sql + ") AND EXISTS (SELECT 1 FROM files live WHERE live.path > " + base
                    + " AND live.path < " + base + " || char(1114111) AND live.path != files.path"
                    + " AND substr(live.path, 1, length(live.path) - length(live.extension)) = " + base
                    + " AND (" + image.sql + ")))");
            // Values go in the order their ? marks appear: the video fragment first, then the
            // image fragment inside EXISTS.
            whereArgs.addAll(video.args);
            whereArgs.addAll(image.args);
        }
        List tokens = parsed.tokens;
        if (!tokens.isEmpty()) {
            boolean visualType = type.equals("image") || type.equals("video");
            ArrayList<String> tokenClauses = new ArrayList<>();
            for (Object token : tokens) {
                // In a location-only query, every token is matched against location_content alone.
                if (parsed.locationOnly) {
                    tokenClauses.add((String) new ShareGrantFunction(true, whereArgs, this, "location_content").invoke(token));
                } else {
                    tokenClauses.add((String) new SearchClauseBuilder2(visualType, whereArgs, this).invoke(token));
                }
            }
            // The token clauses are joined with AND, so a file must match every token.
            String tokenWhere = String.join(" AND ", tokenClauses);
            if (!semanticCandidates.isEmpty()) {
                // The candidate paths are ORed with the token match, so an image-meaning hit is
                // found even when no token text matches. Their values follow the token values,
                // matching the SQL order.
                tokenWhere = "(" + tokenWhere + ") OR files.path IN (" + placeholders(semanticCandidates.size()) + ")";
                for (SemanticCandidate candidate : semanticCandidates) {
                    whereArgs.add(candidate.path);
                }
            }
            clauses.add("(" + tokenWhere + ")");
        }
        // "1" is always true, so with no filters and no tokens every file is selected.
        return clauses.isEmpty() ? "1" : String.join(" AND ", clauses);
    }

    /** The rows of one page, scored per token and column; sort is relevance, newest, oldest, name or size. */
    private List<Map<String, Object>> searchRows(ParsedSearchQuery parsed, String type, String where, List<Object> whereArgs,
            List<SemanticCandidate> semanticCandidates, String sort, int limit, long offset) {
        // The score SQL sits in the SELECT list, before WHERE, so its values are collected
        // separately and bound ahead of whereArgs.
        ArrayList<Object> scoreArgs = new ArrayList<>();
        ArrayList<String> terms = new ArrayList<>();
        for (Object token : parsed.tokens) {
            // The trailing numbers are the per-column weights: name 100, semantic_content 40, path
            // 20 and content 10. The terms of all tokens are summed into one score.
            terms.add((String) new LikeClauseBuilder(true, scoreArgs, this, "name", 100).invoke(token));
            terms.add((String) new LikeClauseBuilder(true, scoreArgs, this, "path", 20).invoke(token));
            terms.add((String) new LikeClauseBuilder(true, scoreArgs, this, "content", 10).invoke(token));
            terms.add((String) new LikeClauseBuilder(true, scoreArgs, this, "semantic_content", 40).invoke(token));
            terms.add((String) new SearchClauseBuilder(scoreArgs, this, 4).invoke(token));
            terms.add((String) new SearchClauseBuilder(scoreArgs, this, 5).invoke(token));
            if (((SearchQueryToken) token).isConcept) {
                terms.add((String) new SearchClauseBuilder(scoreArgs, this, 7).invoke(token));
            }
        }
        if (!semanticCandidates.isEmpty()) {
            StringBuilder semantic = new StringBuilder("CASE files.path");
            for (SemanticCandidate candidate : semanticCandidates) {
                semantic.append(" WHEN ? THEN CAST(? AS INTEGER)");
                scoreArgs.add(candidate.path);
                // The same scale as a visual concept's score: 0.2 gives 0, 0.34 gives 3080.
                scoreArgs.add((long) ((Math.min(candidate.score, 0.34f) - 0.2f) * 22000f));
            }
            terms.add(semantic.append(" ELSE 0 END").toString());
        }
        String score = terms.isEmpty() ? "0" : String.join(" + ", terms);
        String order;
        // "recent" forces newest-first order whatever sort was asked for.
        switch (type.equals("recent") ? "newest" : sort.toLowerCase(Locale.ROOT)) {
            case "newest":
                order = FILE_TIME + " DESC";
                break;
            case "oldest":
                order = FILE_TIME + " ASC";
                break;
            case "name":
                order = "name COLLATE NOCASE ASC";
                break;
            case "size":
                order = "size DESC";
                break;
            default:
                // Relevance and any unknown sort order by score, with newer files first on ties.
                order = "score DESC, " + FILE_TIME + " DESC";
                break;
        }
        // The values follow the SQL: score values, then WHERE values, then LIMIT and OFFSET, which
        // CAST turns back into integers.
        ArrayList<Object> args = new ArrayList<>(scoreArgs);
        args.addAll(whereArgs);
        args.add(limit);
        args.add(offset);
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        // files.path is the last sort key, so rows with equal keys keep a fixed order from page to
        // page.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + FILE_COLUMNS + ", (" + score + ") AS score FROM files WHERE "
                + where + " ORDER BY " + order + ", files.path LIMIT CAST(? AS INTEGER) OFFSET CAST(? AS INTEGER)", bindArgs(args))) {
            while (cursor.moveToNext()) {
                rows.add(fileRow(cursor));
            }
        }
        return rows;
    }

    private static Map<String, Object> fileRow(Cursor cursor) {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        row.put("path", cursor.getString(0));
        row.put("name", cursor.getString(1));
        row.put("extension", cursor.getString(2));
        row.put("mimeType", cursor.getString(3));
        row.put("size", cursor.getLong(4));
        row.put("modifiedAt", cursor.getLong(5));
        row.put("capturedAt", cursor.getLong(6));
        row.put("locationDisplayName", cursor.getString(7));
        // Index 8 is the ninth column that every caller appends after FILE_COLUMNS.
        row.put("score", cursor.getLong(8));
        return row;
    }

    /** The display label of every token, for the query chips. */
    private List<Object> termLabels(ParsedSearchQuery parsed) {
        ArrayList<Object> labels = new ArrayList<>();
        for (Object token : parsed.tokens) {
            labels.add(((kotlin.jvm.functions.Function1) new PreviewBuilder(this, 5)).invoke(token));
        }
        return labels;
    }

    /** Start of the period a date filter names (today, week, month, year), or 0 for none. */
    private static long dateSince(String dateFilter) {
        long now = System.currentTimeMillis();
        switch (dateFilter) {
            case "today": {
                // Today starts at midnight in the device's default time zone.
                java.util.Calendar start = java.util.Calendar.getInstance();
                start.set(java.util.Calendar.HOUR_OF_DAY, 0);
                start.set(java.util.Calendar.MINUTE, 0);
                start.set(java.util.Calendar.SECOND, 0);
                start.set(java.util.Calendar.MILLISECOND, 0);
                return start.getTimeInMillis();
            }
            case "week":
                // Week, month and year are rolling windows of 7, 30 and 365 days of 86,400,000 ms
                // each, not calendar periods.
                return now - 7L * 86_400_000L;
            case "month":
                return now - 30L * 86_400_000L;
            case "year":
                return now - 365L * 86_400_000L;
            default:
                return 0L;
        }
    }

    /**
     * Both callers pass a positive count: removePaths a non-empty chunk, and searchWhere only when
     * candidates exist.
     */
    private static String placeholders(int count) {
        MappingFunction placeholder = new MappingFunction(0);
        ArrayList<String> marks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            marks.add((String) placeholder.invoke(i));
        }
        return String.join(",", marks);
    }

    private static String[] bindArgs(List<?> args) {
        String[] values = new String[args.size()];
        for (int i = 0; i < values.length; i++) {
            // Every value becomes text, including numbers such as limits and timestamps, which is
            // why the SQL CASTs them where a number is needed.
            values[i] = String.valueOf(args.get(i));
        }
        return values;
    }

    // ---- photos: saveFingerprints, saveBestShotAnalyses (photo issue) ----

    /** Writes the fingerprints (photo_analysis rows, replacing older ones) in one transaction. */
    public void saveFingerprints(List<? extends PhotoAnalysisRecord> fingerprints) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the batch all-or-nothing and avoids a commit per row.
        db.beginTransaction();
        try {
            for (PhotoAnalysisRecord fingerprint : fingerprints) {
                writePhotoAnalysis(db, fingerprint);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Writes the best-shot analyses (photo_best_shot rows, replacing older ones) in one transaction. */
    public void saveBestShotAnalyses(List<PhotoBestShotAnalysisRecord> analyses) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (PhotoBestShotAnalysisRecord analysis : analyses) {
                ContentValues values = new ContentValues();
                values.put("path", analysis.path);
                values.put("size", analysis.size);
                values.put("modified_at", analysis.modifiedAt);
                values.put("technical_sharpness", analysis.technicalSharpness);
                // SQLite has no boolean type, so the flag is stored as 1 or 0.
                values.put("face_detection_succeeded", analysis.faceDetectionSucceeded ? 1 : 0);
                values.put("face_count", analysis.faceCount);
                values.put("evaluated_eye_count", analysis.evaluatedEyeCount);
                values.put("minimum_eye_open", analysis.minimumEyeOpenProbability);
                values.put("face_sharpness", analysis.faceSharpness);
                values.put("analysis_version", analysis.analysisVersion);
                db.insertWithOnConflict("photo_best_shot", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- people: loadGroupSummaries (people issue) ----

    /**
     * One map per visible person: id, name ("" when unnamed), count (photos) and members, the
     * best face of each photo as a map (path, name, size, modifiedAt, capturedAt, qualityScore,
     * faceLeft, faceTop, faceRight, faceBottom), best quality first, then newest. Removed
     * (excluded) faces, hidden people and photos no longer indexed are left out. Named people
     * come first, then larger ones, then by id.
     */
    public List<Map<String, Object>> loadGroupSummaries() {
        LinkedHashMap<String, GroupRows> people = new LinkedHashMap<>();
        // Ordering by identity, then quality descending, then face_id groups each person's rows
        // and breaks quality ties by the lower face id.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT pf.identity_id, pi.name, pf.path, f.name, f.size, f.modified_at, f.captured_at,\n"
                        + "       pf.quality_score, pf.bound_left, pf.bound_top, pf.bound_right, pf.bound_bottom\n"
                        + "FROM person_faces pf\n"
                        + "JOIN person_identities pi ON pi.identity_id = pf.identity_id\n"
                        + "JOIN files f ON f.path = pf.path\n"
                        + "WHERE pf.excluded = 0 AND pi.hidden = 0\n"
                        + "ORDER BY pf.identity_id, pf.quality_score DESC, pf.face_id", null);
        try {
            while (cursor.moveToNext()) {
                GroupRows rows = people.get(cursor.getString(0));
                if (rows == null) {
                    rows = new GroupRows();
                    // A NULL name is read as "", the same value an unnamed person stores.
                    rows.name = cursor.isNull(1) ? "" : cursor.getString(1);
                    people.put(cursor.getString(0), rows);
                }
                // Rows come best face first, so the first face of each photo is kept.
                String path = cursor.getString(2);
                if (!rows.membersByPath.containsKey(path)) {
                    rows.membersByPath.put(path, new FaceMember(path, cursor.getString(3), cursor.getLong(4),
                            cursor.getLong(5), cursor.getLong(6), cursor.getDouble(7), cursor.getDouble(8),
                            cursor.getDouble(9), cursor.getDouble(10), cursor.getDouble(11)));
                }
            }
        } finally {
            cursor.close();
        }
        ArrayList<Map<String, Object>> groups = new ArrayList<>();
        for (Map.Entry<String, GroupRows> person : people.entrySet()) {
            ArrayList<FaceMember> ordered = new ArrayList<>(person.getValue().membersByPath.values());
            ordered.sort(new ResultComparator(new Mapper(28), 22));
            ArrayList<Map<String, Object>> members = new ArrayList<>();
            for (FaceMember member : ordered) {
                LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
                entry.put("path", member.path);
                entry.put("name", member.name);
                entry.put("size", member.size);
                entry.put("modifiedAt", member.modifiedAt);
                entry.put("capturedAt", member.capturedAt);
                entry.put("qualityScore", member.quality);
                entry.put("faceLeft", member.faceLeft);
                entry.put("faceTop", member.faceTop);
                entry.put("faceRight", member.faceRight);
                entry.put("faceBottom", member.faceBottom);
                members.add(entry);
            }
            LinkedHashMap<String, Object> group = new LinkedHashMap<>();
            group.put("id", person.getKey());
            group.put("name", person.getValue().name);
            group.put("count", members.size());
            group.put("members", members);
            groups.add(group);
        }
        groups.sort(new ResultComparator(new ResultComparator(new Mapper(27), 21), 20));
        return groups;
    }
}
