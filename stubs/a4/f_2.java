// Stand-in under the R8 name a4.f_2: R8's outline of the platform's MediaStore.createTrashRequest(resolver, uris, true)
// (API 30).
package a4;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.provider.MediaStore;

import java.util.Collection;

public final class f_2 {
    private f_2() {
    }

    public static PendingIntent D(ContentResolver resolver, Collection uris) {
        return MediaStore.createTrashRequest(resolver, uris, true);
    }
}
