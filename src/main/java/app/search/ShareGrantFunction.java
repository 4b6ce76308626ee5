/*
 * Serves two callbacks chosen by the constructor. Mode 0 checks the file against the preview
 * session, then finds a MediaStore URI for it when asked to, and otherwise issues a random share
 * token valid for a limited time, kept in memory and in shared preferences, with a file-provider
 * URI built from it. Mode 1 builds a LIKE condition on one named column for a query token and
 * appends its single bind argument to a shared list.
 */
package app.search;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

// Mode 0 builds the request that opens an indexed file in another app; mode 1
// builds the SQL filter on one column for a query token.
public final class ShareGrantFunction implements Function1 {
  public final int mode;
  /**
   * The preview session in mode 0, which may be null; the shared bind-argument list in mode 1.
   */
  public final Object first;
  /**
   * The preview cache in mode 0; the column name in mode 1.
   */
  public final Object second;
  /**
   * In mode 0 it tries a MediaStore URI before falling back to a share grant; in mode 1 it enables
   * whole-word matching for semantic and concept tokens.
   */
  public final boolean flag;

  public ShareGrantFunction(PreviewSession session, PreviewCache cache, boolean flag) {
    this.mode = 0;
    this.first = session;
    this.second = cache;
    this.flag = flag;
  }

  @Override // Function1
  public final Object invoke(Object obj) {
    try {
      switch (this.mode) {
        case 0: {
          PreviewSession previewSession = (PreviewSession) this.first;
          PreviewCache previewCache = (PreviewCache) this.second;
          boolean preferMediaStore = this.flag;
          ResolvedIndexedFile resolvedIndexedFile = (ResolvedIndexedFile) obj;
          resolvedIndexedFile.getClass();
          // With no session the staleness check is skipped.
          if (previewSession != null) {
            PreviewCache.checkNotStale(previewSession, resolvedIndexedFile.record);
          }
          ExternalOpenRequest request = null;
          Uri uri = null;
          if (preferMediaStore) {
            Context context = previewCache.context;
            context.getClass();
            String path = resolvedIndexedFile.file.getPath();
            path.getClass();
            ConcurrentHashMap uriCache = MediaUriResolver.uriByName;
            // The cache is static and keyed by path, so a hit skips every query.
            uri = (Uri) uriCache.get(path);
            if (uri == null) {
              // Look the file up on the primary and every other external volume.
              LinkedHashSet<String> volumes = new LinkedHashSet<>();
              // The LinkedHashSet keeps "external_primary" first and drops it if the volume list
              // repeats it.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                volumes.add("external_primary");
                volumes.addAll(MediaStore.getExternalVolumeNames(context));
              } else {
                volumes.add("external");
              }
              Iterator iterator = volumes.iterator();
              while (iterator.hasNext()) {
                Uri contentUri = MediaStore.Files.getContentUri((String) iterator.next());
                Long id;
                try {
                  Cursor cursor = context.getContentResolver()
                      .query(contentUri, new String[]{"_id"}, "_data = ?", new String[]{path}, null);
                  if (cursor == null) {
                    id = null;
                  } else {
                    try {
                      // Only the first matching row's id is used.
                      id = cursor.moveToFirst() ? Long.valueOf(cursor.getLong(0)) : null;
                    } catch (Throwable th) {
                      // The cursor is closed with the failure attached, then the failure is
                      // rethrown.
                      CloseableKt.closeFinally(cursor, th);
                      throw th;
                    }
                    cursor.close();
                  }
                } catch (IllegalArgumentException | SecurityException e) {
                  // A volume that rejects the query or the permission counts as a miss, and the
                  // loop moves on to the next volume.
                  id = null;
                }
                if (id != null) {
                  uri = ContentUris.withAppendedId(contentUri, id);
                  // Only hits are cached; a path with no media entry is queried again on every
                  // call.
                  uriCache.put(path, uri);
                  // The first volume with a match wins.
                  break;
                }
              }
            }
          }
          if (uri != null) {
            IndexedFilePreviewRecord record = resolvedIndexedFile.record;
            request = new ExternalOpenRequest(uri, record.mimeType, record.name);
          } else {
            PreviewShareGrants shareGrants = PreviewShareGrants.INSTANCE;
            Context context = previewCache.context;
            context.getClass();
            String path = resolvedIndexedFile.file.getPath();
            path.getClass();
            IndexedFilePreviewRecord record = resolvedIndexedFile.record;
            String displayName = record.name;
            String mimeType = record.mimeType;
            long size = record.size;
            long modifiedAt = record.modifiedAt;
            Context applicationContext = context.getApplicationContext();
            synchronized (shareGrants) {
              applicationContext.getClass();
              // Both cleanup calls run while holding the PreviewShareGrants instance's lock.
              PreviewShareGrants.pruneExpired(applicationContext);
              PreviewShareGrants.evictOldest(applicationContext);
            }
            // Draw random tokens until one is not in use yet.
            String token;
            ConcurrentHashMap grants;
            // 24 random bytes give a 32-character URL-safe token; the loop repeats only if that
            // token is already in the map.
            do {
              byte[] bytes = new byte[24];
              PreviewShareGrants.random.nextBytes(bytes);
              token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
              token.getClass();
              grants = PreviewShareGrants.grants;
            } while (grants.containsKey(token));
            // A grant is valid for 30 minutes.
            long expiresAt = System.currentTimeMillis() + 1800000L;
            grants.put(token, new PreviewShareGrant(path, displayName, mimeType, size, modifiedAt, expiresAt));
            // If the grant is missing when read back, the call fails with IllegalStateException.
            Object stored = grants.get(token);
            if (stored != null) {
              PreviewShareGrant grant = (PreviewShareGrant) stored;
              String json = new JSONObject().put("canonicalPath", grant.canonicalPath)
                  .put("displayName", grant.displayName).put("mimeType", grant.mimeType)
                  .put("size", grant.size).put("modifiedAt", grant.modifiedAt)
                  .put("expiresAtEpochMs", grant.expiresAtEpochMs).toString();
              json.getClass();
              // commit writes synchronously, so the grant is stored in preferences before the URI
              // is returned.
              applicationContext.getSharedPreferences("preview_share_grants", Context.MODE_PRIVATE).edit()
                  .putString(token, json).commit();
              Context packageContext = previewCache.context;
              packageContext.getClass();
              String name = resolvedIndexedFile.record.name;
              Uri shareUri = new Uri.Builder()
                  .scheme("content")
                  .authority(packageContext.getPackageName() + ".fileprovider")
                  .appendPath("open")
                  .appendPath(token)
                  .appendPath(name).build();
              shareUri.getClass();
              IndexedFilePreviewRecord shareRecord = resolvedIndexedFile.record;
              request = new ExternalOpenRequest(shareUri, shareRecord.mimeType, shareRecord.name);
            } else {
              throw new IllegalStateException("Required value was null.");
            }
          }
          return request;
        }
        default: {
          boolean flag = this.flag;
          ArrayList arrayList = (ArrayList) this.first;
          String column = (String) this.second;
          SearchQueryToken queryToken = (SearchQueryToken) obj;
          queryToken.getClass();
          String text = queryToken.value;
          String sql;
          // Whole-word matching needs both the flag and a semantic or concept token, e.g. "(' ' ||
          // semantic_content || ' ') LIKE ?" with "% cat %"; otherwise a plain substring pattern
          // is used.
          if (flag && (queryToken.semanticOnly || queryToken.isConcept)) {
            arrayList.add("% " + FileIndexDatabase.escapeLike(text) + " %");
            sql = "(' ' || " + column + " || ' ') LIKE ? ESCAPE '\\' COLLATE NOCASE";
          } else {
            // Each branch supplies the argument for its clause's single placeholder.
            AppHelpers.addConcatenated("%", FileIndexDatabase.escapeLike(text), "%", arrayList);
            sql = column.concat(" LIKE ? ESCAPE '\\' COLLATE NOCASE");
          }
          return sql;
        }
      }
    } catch (Throwable thrown) {
      // Checked exceptions, such as JSONException from building the grant JSON, reach the caller
      // unchanged.
      throw sneakyThrow(thrown);
    }
  }

  public ShareGrantFunction(boolean flag, ArrayList args, FileIndexDatabase conceptLoaderInput,
      String column) {
    this.mode = 1;
    this.flag = flag;
    this.first = args;
    this.second = column;
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
