// Stand-in under the R8 name notification.NotificationBuilder: androidx.core's NotificationCompat.Builder, whose
// fields the service writes by name; build() hands them on to the platform's Notification.Builder.
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;

public final class NotificationBuilder {
    /** NotificationCompat's limit for text set on a notification. */
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    public final Notification notification = new Notification();
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public String category;
    public int priority;
    public int progressMax;
    public int progress;
    public boolean indeterminate;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence toText(CharSequence cs) {
        if (cs == null) {
            return null;
        }
        return cs.length() > MAX_CHARSEQUENCE_LENGTH ? cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH) : cs;
    }

    public void setFlag(int mask) {
        notification.flags |= mask;
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        // Of the notification's flags only ONLY_ALERT_ONCE and ONGOING_EVENT carry over, unlike
        // androidx, whose builder also carries over others such as FLAG_AUTO_CANCEL.
        Notification.Builder builder = new Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setCategory(category)
            .setPriority(priority)
            .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
            .setProgress(progressMax, progress, indeterminate);
        for (NotificationAction action : actions) {
            builder.addAction(new Notification.Action(action.icon, action.title, action.actionIntent));
        }
        return builder.build();
    }
}
