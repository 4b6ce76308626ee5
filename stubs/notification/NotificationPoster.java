// Stand-in under the R8 name notification.NotificationPoster: androidx.core's NotificationManagerCompat.notify for
// the indexing service's notification (id 20294; the renamed call lost the id), handed on to the platform's
// NotificationManager.
package notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationPoster {
    private static final int SERVICE_ID = 20_294;
    private final NotificationManager manager;

    public NotificationPoster(Context context) {
        this.manager = context.getSystemService(NotificationManager.class);
    }

    public void post(Notification notification) {
        // Posts under a fixed id, unlike NotificationManagerCompat.notify, which takes one.
        manager.notify(SERVICE_ID, notification);
    }
}
