// Stand-in under the R8 name a4.MediaRequests: R8's outlines of the platform's MediaStore.createTrashRequest (API 30):
// trash = createTrashRequest(resolver, uris, true), restore = createTrashRequest(resolver, uris, false).
package a4;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Collection;

public final class MediaRequests {
    private MediaRequests() {
    }

    public static PendingIntent createTrashRequest(ContentResolver resolver, Collection<Uri> uris) {
        return MediaStore.createTrashRequest(resolver, uris, true);
    }

    public static PendingIntent createRestoreRequest(ContentResolver resolver, Collection<Uri> uris) {
        return MediaStore.createTrashRequest(resolver, uris, false);
    }
}
