// Stand-in for the system media provider (authority "media"; Robolectric serves none): answers the
// MediaStore.getVersion and MediaStore.getGeneration calls that MediaVersionSource makes. The version
// is made once per provider (as the real one names its database); the generation counts the changes
// made through this provider (trash, restore and delete requests the user confirmed). Tests and the
// start example register it with Robolectric.setupContentProvider(MediaProvider.class, "media").
//
// Like the real provider it keeps one row per file of each mounted storage volume in an SQLite table
// (_id, _data, _display_name, _size, width, height, mime_type, media_type, date_modified,
// date_expires, is_trashed), brought up to date with the volume's files before each query. It serves
// the Files, Images, Video and Audio collections of a volume and their items (query with the
// QUERY_ARG_MATCH_TRASHED argument, getType, openFile). A trashed file is renamed to
// ".trashed-<expiry in seconds>-<name>" in its folder, as Android does, and the rows read the trashed
// flag and expiry from that name. MediaStore.createTrashRequest / createDeleteRequest reach call() and
// get a PendingIntent for the confirmation the system shows; the request then waits until
// answer(confirm) plays the user's answer: confirm carries it out (trash, restore or delete the
// files) and gives Activity.RESULT_OK, cancel drops it and gives Activity.RESULT_CANCELED. The caller
// hands that code to the activity's onActivityResult with the request code it started the sender
// with (Robolectric's ShadowActivity.getLastIntentSenderRequest().requestCode).
package com.android.providers.media;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaProvider extends ContentProvider {
    /** The provider Robolectric created last; answer() plays the user's answer to its requests. */
    public static volatile MediaProvider current;
    /** Android keeps a trashed item for 30 days. */
    public static final long TRASH_EXPIRY_SECONDS = 30L * 24 * 60 * 60;
    public static final Pattern TRASHED_NAME = Pattern.compile("^\\.trashed-(\\d+)-(.*)$");

    public String version;
    public long generation;
    public SQLiteDatabase database;
    /** Trash, restore and delete requests waiting for the user's answer, the latest last. */
    public final List<Bundle> pendingRequests = new ArrayList<>();

    @Override
    public boolean onCreate() {
        version = UUID.randomUUID().toString();
        // The database is kept in memory, so its rows vanish with this provider, whereas the real
        // provider keeps its database on disk.
        database = SQLiteDatabase.create(null);
        // Only these columns exist. A projection naming another MediaStore column, such as
        // relative_path or date_added, makes SQLite throw here, while the real provider serves it.
        database.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT NOT NULL,"
                + " _data TEXT NOT NULL UNIQUE, _display_name TEXT, _size INTEGER, width INTEGER, height INTEGER,"
                + " mime_type TEXT, media_type INTEGER, date_modified INTEGER, date_expires INTEGER,"
                + " is_trashed INTEGER NOT NULL DEFAULT 0)");
        current = this;
        return true;
    }

    /**
     * Plays the user's answer to the latest waiting request: confirm carries it out and gives
     * Activity.RESULT_OK; cancel drops it and gives Activity.RESULT_CANCELED.
     */
    public static int answer(boolean confirm) {
        MediaProvider provider = current;
        Bundle request;
        synchronized (provider) {
            request = provider.pendingRequests.remove(provider.pendingRequests.size() - 1);
            if (!confirm) {
                return Activity.RESULT_CANCELED;
            }
            provider.carryOut(request);
        }
        return Activity.RESULT_OK;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if ("get_version".equals(method)) {
            result.putString(Intent.EXTRA_TEXT, version);
        } else if ("get_generation".equals(method)) {
            // The arg naming a volume is ignored, and the count rises only for confirmed requests.
            // The real provider counts per volume and raises the count on every change, including
            // files its scanner adds or drops, which leave it unchanged here.
            result.putLong(Intent.EXTRA_INDEX, generation);
        } else if (MediaStore.CREATE_TRASH_REQUEST_CALL.equals(method) || MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method)) {
            Bundle request = new Bundle();
            request.putString("method", method);
            request.putParcelable(MediaStore.EXTRA_CLIP_DATA, extras.getParcelable(MediaStore.EXTRA_CLIP_DATA));
            request.putParcelable(MediaStore.EXTRA_CONTENT_VALUES, extras.getParcelable(MediaStore.EXTRA_CONTENT_VALUES));
            pendingRequests.add(request);
            // The system's confirmation screen; the request travels with it.
            Intent intent = new Intent("com.android.providers.media.action.CONFIRM_REQUEST").putExtras(request);
            result.putParcelable(MediaStore.EXTRA_RESULT,
                    PendingIntent.getActivity(getContext(), pendingRequests.size(), intent, PendingIntent.FLAG_IMMUTABLE));
        } else {
            return super.call(method, arg, extras);
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        List<String> segments = uri.getPathSegments();
        String volume = segments.get(0);
        scan(volume);
        StringBuilder where = new StringBuilder("volume_name = ?");
        ArrayList<String> args = new ArrayList<>();
        args.add(volume);
        int idIndex = 2;
        if (segments.size() >= 3 && segments.get(2).equals("media")) {
            where.append(" AND media_type = ?");
            args.add(String.valueOf(segments.get(1).equals("images") ? 1 : segments.get(1).equals("audio") ? 2 : 3));
            idIndex = 3;
        }
        boolean item = segments.size() > idIndex;
        if (item) {
            where.append(" AND _id = ?");
            args.add(segments.get(idIndex));
        }
        if (queryArgs == null) {
            queryArgs = Bundle.EMPTY;
        }
        // A single item is found even when trashed; a collection hides trashed items unless asked.
        int matchTrashed = queryArgs.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, item ? MediaStore.MATCH_INCLUDE : MediaStore.MATCH_EXCLUDE);
        if (matchTrashed == MediaStore.MATCH_ONLY) {
            where.append(" AND is_trashed = 1");
        } else if (matchTrashed != MediaStore.MATCH_INCLUDE) {
            where.append(" AND is_trashed = 0");
        }
        String selection = queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
        if (selection != null) {
            where.append(" AND (").append(selection).append(')');
            String[] selectionArgs = queryArgs.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
            if (selectionArgs != null) {
                for (String value : selectionArgs) {
                    args.add(value);
                }
            }
        }
        return database.query("files", projection, where.toString(), args.toArray(new String[0]), null, null,
                queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER));
    }

    @Override
    public synchronized String getType(Uri uri) {
        File file = fileOf(uri);
        if (file == null) {
            return null;
        }
        try (Cursor cursor = database.rawQuery("SELECT mime_type FROM files WHERE _data = ?", new String[]{file.getPath()})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        synchronized (this) {
            file = fileOf(uri);
        }
        if (file == null) {
            throw new FileNotFoundException("No item at " + uri);
        }
        // Any mode opens, write modes included, with none of the permission or ownership checks
        // the real provider makes.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Adds nothing and returns null, whereas the real provider inserts a row and returns the
        // new item's URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports 0, whereas the real provider removes the matching rows and
        // their files.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0, whereas the real provider writes the values, IS_TRASHED
        // among them, to the matching rows.
        return 0;
    }

    /** The file of an item URI (content://media/<volume>/.../<id>), or null when there is none. */
    private File fileOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return null;
        }
        scan(segments.get(0));
        try (Cursor cursor = database.rawQuery("SELECT _data FROM files WHERE _id = ? AND volume_name = ?",
                new String[]{uri.getLastPathSegment(), segments.get(0)})) {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        }
    }

    /** Trashes, restores or deletes the items of a confirmed request. */
    private void carryOut(Bundle request) {
        ClipData clip = request.getParcelable(MediaStore.EXTRA_CLIP_DATA);
        ContentValues values = request.getParcelable(MediaStore.EXTRA_CONTENT_VALUES);
        boolean delete = MediaStore.CREATE_DELETE_REQUEST_CALL.equals(request.getString("method"));
        boolean trash = values != null && Integer.valueOf(1).equals(values.getAsInteger(MediaStore.MediaColumns.IS_TRASHED));
        for (int index = 0; index < clip.getItemCount(); index++) {
            Uri uri = clip.getItemAt(index).getUri();
            File file = fileOf(uri);
            if (file == null) {
                continue;
            }
            if (delete) {
                file.delete();
                database.delete("files", "_data = ?", new String[]{file.getPath()});
            } else {
                Matcher trashed = TRASHED_NAME.matcher(file.getName());
                String name;
                if (trash) {
                    name = trashed.matches() ? file.getName()
                            : ".trashed-" + (System.currentTimeMillis() / 1000 + TRASH_EXPIRY_SECONDS) + "-" + file.getName();
                } else {
                    name = trashed.matches() ? trashed.group(2) : file.getName();
                }
                File target = new File(file.getParentFile(), name);
                if (!target.equals(file) && file.renameTo(target)) {
                    // The row keeps its id; the next scan reads the trashed flag and expiry from the name.
                    ContentValues moved = new ContentValues();
                    moved.put("_data", target.getPath());
                    database.update("files", moved, "_data = ?", new String[]{file.getPath()});
                }
            }
            generation++;
        }
    }

    /** The directory of a mounted volume by its MediaStore name. */
    private File volumeDirectory(String volume) {
        StorageManager storageManager = getContext().getSystemService(StorageManager.class);
        for (StorageVolume storageVolume : storageManager.getStorageVolumes()) {
            if (volume.equals(storageVolume.getMediaStoreVolumeName())) {
                return storageVolume.getDirectory();
            }
        }
        return MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(volume) ? Environment.getExternalStorageDirectory() : null;
    }

    /** Brings the rows of a volume up to date with its files: new files get new ids, gone files lose their rows. */
    private void scan(String volume) {
        File root = volumeDirectory(volume);
        HashSet<String> seen = new HashSet<>();
        if (root != null) {
            scanDirectory(volume, root, seen);
        }
        ArrayList<String> gone = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT _data FROM files WHERE volume_name = ?", new String[]{volume})) {
            while (cursor.moveToNext()) {
                if (!seen.contains(cursor.getString(0))) {
                    gone.add(cursor.getString(0));
                }
            }
        }
        for (String path : gone) {
            database.delete("files", "_data = ?", new String[]{path});
        }
    }

    private void scanDirectory(String volume, File directory, HashSet<String> seen) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Hidden directories and those holding a .nomedia file are walked like any other, so
            // their images count as media here. The system's scanner keeps such files out of the
            // media collections.
            if (child.isDirectory()) {
                scanDirectory(volume, child, seen);
            } else if (child.isFile() && (!child.getName().startsWith(".") || TRASHED_NAME.matcher(child.getName()).matches())) {
                // Like the system's scanner, it leaves out hidden files, but for the ones it trashed itself.
                seen.add(child.getPath());
                database.insertWithOnConflict("files", null, row(volume, child), SQLiteDatabase.CONFLICT_IGNORE);
                database.update("files", row(volume, child), "_data = ?", new String[]{child.getPath()});
            }
        }
    }

    private static ContentValues row(String volume, File file) {
        String name = file.getName();
        Matcher trashed = TRASHED_NAME.matcher(name);
        String realName = trashed.matches() ? trashed.group(2) : name;
        int dot = realName.lastIndexOf('.');
        String extension = dot < 0 ? "" : realName.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(realName);
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        // Every other type gets 0 here. The real scanner also sets playlist, subtitle and document
        // types, so a PDF would count as a document there.
        int mediaType = mimeType.startsWith("image/") ? 1 : mimeType.startsWith("audio/") ? 2 : mimeType.startsWith("video/") ? 3 : 0;
        ContentValues values = new ContentValues();
        values.put("volume_name", volume);
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("mime_type", mimeType);
        values.put("media_type", mediaType);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("is_trashed", trashed.matches() ? 1 : 0);
        values.put("date_expires", trashed.matches() ? Long.valueOf(trashed.group(1)) : null);
        // Only images get a width and height here; the real provider records them for videos too.
        if (mediaType == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            values.put("width", Math.max(options.outWidth, 0));
            values.put("height", Math.max(options.outHeight, 0));
        }
        return values;
    }
}
