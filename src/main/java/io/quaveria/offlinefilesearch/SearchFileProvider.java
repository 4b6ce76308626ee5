/*
 * Serves read-only access to single files through content URIs whose path is /open/<grantId>,
 * where each id names a stored preview share grant. Every entry point resolves the grant first.
 * resolveGrant checks an in-memory cache, loads from storage on a miss, and deletes grants that
 * have expired or whose file has moved or changed. requireGrant turns a missing grant into
 * FileNotFoundException, which openFile, the asset-file methods and query pass on to callers,
 * while getType returns null instead. Every write throws, and attachInfo refuses to run unless the
 * provider is unexported and grants URI permissions.
 */
package io.quaveria.offlinefilesearch;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.search.PreviewShareGrant;
import app.search.PreviewShareGrants;

public final class SearchFileProvider extends ContentProvider {
    /**
     * Every descriptor is opened with this read-only mode.
     */
    private static final int DEFAULT_FLAGS = ParcelFileDescriptor.MODE_READ_ONLY;

    /**
     * Example: a path of /open/abc gives the segments [open, abc], so abc is the grant id; any
     * other shape returns null.
     */
    public final PreviewShareGrant resolveGrant(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2 && Intrinsics.areEqual((String) segments.get(0), "open")) {
            Context providerContext = this.getContext();
            if (providerContext == null) {
                return null;
            } else {
                PreviewShareGrants grants = PreviewShareGrants.INSTANCE;
                String grantId = segments.get(1);
                Context applicationContext = providerContext.getApplicationContext();
                // A hit in this shared map skips loadGrant, and a grant loaded on a miss is cached
                // for later calls.
                ConcurrentHashMap grantCache = PreviewShareGrants.grants;
                PreviewShareGrant grant = (PreviewShareGrant) grantCache.get(grantId);
                if (grant == null) {
                    grant = PreviewShareGrants.loadGrant(applicationContext, grantId);
                    if (grant == null) {
                        return null;
                    }
                    grantCache.put(grantId, grant);
                }

                String path = grant.canonicalPath;
                // A grant expires once its deadline is at or before now, and it is deleted, not
                // just refused.
                if (grant.expiresAtEpochMs <= System.currentTimeMillis()) {
                    PreviewShareGrants.removeGrant(applicationContext, grantId, grant);
                    return null;
                }

                File canonicalFile;
                try {
                    // Canonicalizing resolves symlinks and relative parts, so the check below
                    // compares against the real path.
                    canonicalFile = new File(path).getCanonicalFile();
                } catch (Exception e) {
                    PreviewShareGrants.removeGrant(applicationContext, grantId, grant);
                    return null;
                }

                // The grant is only valid while the file is unchanged since it was granted.
                if (Intrinsics.areEqual(canonicalFile.getPath(), path) && canonicalFile.isFile() && canonicalFile.canRead()
                        && canonicalFile.length() == grant.size && canonicalFile.lastModified() == grant.modifiedAt) {
                    return grant;
                }
                PreviewShareGrants.removeGrant(applicationContext, grantId, grant);
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        context.getClass();
        info.getClass();

        // Throwing here stops the provider from being attached, so other apps can reach it only
        // through URIs granted to them.
        if (info.exported)
            throw new SecurityException("SearchFileProvider must not be exported");

        if (!info.grantUriPermissions)
            throw new SecurityException("SearchFileProvider must grant temporary URI permissions");

        super.attachInfo(context, info);
    }

    /**
     * The checked FileNotFoundException leaves through rethrowUnchecked, so callers need no throws
     * clause yet still receive a FileNotFoundException.
     */
    public final PreviewShareGrant requireGrant(Uri uri) {
        try {
            PreviewShareGrant grant = resolveGrant(uri);
            if (grant == null) {
                throw new FileNotFoundException("The file grant is invalid or expired");
            } else {
                return grant;
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        uri.getClass();
        throw new UnsupportedOperationException("SearchFileProvider is read-only");
    }

    @Override
    public String getType(Uri uri) {
        uri.getClass();
        // Returns null for an invalid or expired URI instead of throwing.
        PreviewShareGrant grant = resolveGrant(uri);
        return grant != null ? grant.mimeType : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        uri.getClass();
        throw new UnsupportedOperationException("SearchFileProvider is read-only");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        uri.getClass();
        mode.getClass();

        // The grant is checked here and again inside openFile; the descriptor covers bytes 0 to
        // grant.size.
        PreviewShareGrant grant = this.requireGrant(uri);
        ParcelFileDescriptor fd = this.openFile(uri, mode);

        return new AssetFileDescriptor(fd, 0L, grant.size);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            uri.getClass();
            mode.getClass();

            // Any mode other than exactly "r", such as "rw" or "rt", is refused.
            if (!mode.equals("r")) {
                throw new FileNotFoundException("Only read access is allowed");
            }

            PreviewShareGrant grant = this.requireGrant(uri);
            try {
                String path = grant.canonicalPath;
                File canonical = (new File(path)).getCanonicalFile();

                // Opened from the canonical path, which resolveGrant has just matched against the
                // grant.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(canonical, DEFAULT_FLAGS);

                return pfd;
            } catch (Exception e) {
                // A failure to open becomes a FileNotFoundException, with a fixed message when the
                // cause has none.
                String message = e.getMessage();

                if (message == null) {
                    message = "The file is unavailable";
                }

                throw new FileNotFoundException(message);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        uri.getClass();
        mimeTypeFilter.getClass();

        PreviewShareGrant grant = requireGrant(uri);
        String grantType = grant.mimeType;

        if (!ClipDescription.compareMimeTypes(grantType, mimeTypeFilter)) {
            throw new FileNotFoundException("The requested MIME type is not available");
        }

        return new AssetFileDescriptor(this.openFile(uri, "r"), 0L, grant.size);
    }

    @Override
    public Cursor query(Uri uri, String[] projectionColumns, String s, String[] selectionArgs, String sortOrder) {
        uri.getClass();

        PreviewShareGrant grant = requireGrant(uri);
        String[] actualColumns;

        // Without a projection, only the display name and size are returned; a given projection is
        // copied as it is.
        if (projectionColumns == null) {
            actualColumns = new String[]{"_display_name", "_size"};
        } else {
            actualColumns = (String[]) (ArraysKt.toList(projectionColumns)).toArray(new String[0]);
        }

        MatrixCursor cursor = new MatrixCursor(actualColumns, 1);
        MatrixCursor.RowBuilder rowBuilder = cursor.newRow();

        String[] stringArray = actualColumns;
        int columnCount = actualColumns.length;
        // Example: the projection [_size, title] gives one row [grant.size, null]; any unknown
        // column gets null.
        for (int i = 0; i < columnCount; i++) {
            String column = stringArray[i];
            Object columnValue;

            if (Intrinsics.areEqual(column, "_display_name")) {
                columnValue = grant.displayName;
            } else if (Intrinsics.areEqual(column, "_size")) {
                columnValue = grant.size;
            } else {
                columnValue = null;
            }

            rowBuilder.add(columnValue);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        uri.getClass();
        throw new UnsupportedOperationException("SearchFileProvider is read-only");
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type variable T is erased and unchecked, so any Throwable passes
        // through; the RuntimeException return type lets callers write throw
        // rethrowUnchecked(...).
        throw (T) thrown;
    }
}
