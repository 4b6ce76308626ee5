// Stand-in under the R8 name io.flutter.view.r_2: R8's outlines of newer-than-minSdk platform calls, handed on to the
// platform: e = ContentResolver.query with a Bundle of query arguments (API 26), c = the indexing notification
// channel (API 26; id "offline_file_indexing", low importance for a progress notification). k and l stood for
// platform calls whose constant arguments R8 did not keep; their effect is not known, so they do nothing.
package io.flutter.view;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public final class r_2 {
    private r_2() {
    }

    public static Cursor e(ContentResolver resolver, Uri uri, String[] projection, Bundle queryArgs) {
        return resolver.query(uri, projection, queryArgs, null);
    }

    public static NotificationChannel c(CharSequence name) {
        return new NotificationChannel("offline_file_indexing", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void k() {
    }

    public static void l(NotificationChannel channel) {
    }
}
