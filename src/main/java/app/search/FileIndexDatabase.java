package app.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The file index: SQLite tables for indexed files, image meaning, photo and people analysis. */
public class FileIndexDatabase extends SQLiteOpenHelper {
    public final Context context;

    public FileIndexDatabase(Context context) {
        super(context.getApplicationContext(), "offline_file_search.db", null, 1);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // schema: index section
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- index: files, failures, vectors (index issue) ----

    // ---- search: search, searchGrouped, quickSearchOverview, imageMatches, aliases (search issue) ----

    // ---- photos: saveFingerprints, saveBestShotAnalyses (photo issue) ----

    // ---- people: loadGroupSummaries (people issue) ----
}
