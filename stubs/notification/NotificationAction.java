// Stand-in under the R8 name notification.NotificationAction: androidx.core's NotificationCompat.Action; the
// builder hands it on to the platform's Notification.Action.
package notification;

import android.app.PendingIntent;

public final class NotificationAction {
    public final int icon;
    public final CharSequence title;
    public final PendingIntent actionIntent;

    public NotificationAction(int icon, CharSequence title, PendingIntent actionIntent) {
        this.icon = icon;
        this.title = NotificationBuilder.toText(title);
        this.actionIntent = actionIntent;
    }
}
