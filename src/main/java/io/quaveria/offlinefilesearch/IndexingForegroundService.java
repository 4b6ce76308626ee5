/*
 * Keeps indexing and photo or people organization alive as a foreground service, and mirrors the
 * runtime's status map into one ongoing notification. onCreate registers a status listener with
 * the shared IndexingRuntime and passes the current status to updateProgress. updateProgress
 * enters the foreground on its first call and reposts the notification on later calls. It also
 * holds a partial wake lock while the scanned or analyzed counters keep rising, and lets it go
 * after ten minutes without progress. Start commands either cancel the index, refresh the
 * localized notification text, or post a deferred task when nothing is running;
 * stopIndexingService releases the lock and leaves the foreground.
 */
package io.quaveria.offlinefilesearch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;


import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import media.DeferredTask;

import notification.NotificationAction;
import notification.NotificationBuilder;
import notification.NotificationPoster;

import app.search.IndexingRuntimeProvider;
import app.search.LocalePreferences;
import app.search.PreviewBuilder;

import strings.StringResources;

public final class IndexingForegroundService extends Service {
    /**
     * This is both the stall window and the wake lock timeout: 10 × 60 × 1000 = 600,000 ms.
     */
    private static final long MAX_WAKE_LOCK_MS = 10L * 60L * 1000L;
    /**
     * Id passed to startForeground for the ongoing notification.
     */
    private static final int SERVICE_ID = 20_294;
    /**
     * Main-thread handler for the deferred start task; onDestroy clears everything posted on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Registered with the runtime in onCreate and removed in onDestroy.
     */
    public final PreviewBuilder statusListener = new PreviewBuilder(this, 1);
    public IndexingRuntime runtime;
    public PowerManager.WakeLock wakeLock;
    /**
     * The last-seen counters start at -1, so the first status counts as progress even when every
     * count is 0.
     */
    public int lastPeopleAnalyzed = -1;
    public long lastSequence = -1L;
    /**
     * Set once startForeground has been called; stopIndexingService clears it, so a later update
     * enters the foreground again.
     */
    public boolean isForeground;
    /**
     * elapsedRealtime of the last counter increase; 0 means none has been recorded yet.
     */
    public long lastProgressTime = 0L;
    public long lastScanned = -1L;
    public int lastPhotoAnalyzed = -1;

    /**
     * Builds and shows the progress notification from a status map; a missing or non-numeric count
     * reads as 0 and a missing phase reads as an empty string.
     */
    public final void updateProgress(Map<String, Object> status) {
        long now = SystemClock.elapsedRealtime();
        long scanned = status.get("scanned") instanceof Number
            ? ((Number) status.get("scanned")).longValue()
            : 0L;
        int photoAnalyzed = status.get("photoAnalyzed") instanceof Number
            ? ((Number) status.get("photoAnalyzed")).intValue()
            : 0;
        int peopleAnalyzed = status.get("peopleAnalyzed") instanceof Number
            ? ((Number) status.get("peopleAnalyzed")).intValue()
            : 0;
        // Each comparison is strictly greater-than, so a counter that falls back below its last
        // value does not count as progress until it passes that value again.
        if (lastProgressTime == 0L || scanned > lastScanned || photoAnalyzed > lastPhotoAnalyzed || peopleAnalyzed > lastPeopleAnalyzed) {
            lastScanned = scanned;
            lastPhotoAnalyzed = photoAnalyzed;
            lastPeopleAnalyzed = peopleAnalyzed;
            lastProgressTime = now;
        }

        // The wake lock is only kept while progress keeps moving.
        if (now - lastProgressTime <= MAX_WAKE_LOCK_MS) {
            if (wakeLock == null || !wakeLock.isHeld()) {
                if (wakeLock == null) {
                    Object systemService = getSystemService("power");
                    systemService.getClass();
                    PowerManager powerManager = (PowerManager) systemService;
                    // Level 1 is PARTIAL_WAKE_LOCK, which keeps the CPU running. The lock is not
                    // reference counted, so repeated acquire calls don't stack and a single
                    // release frees it.
                    wakeLock = powerManager.newWakeLock(1, getPackageName() + ":offline-file-indexing");
                    wakeLock.setReferenceCounted(false);
                }

                // The timeout lets the lock lapse on its own if no later update arrives.
                wakeLock.acquire(MAX_WAKE_LOCK_MS);
            }
        } else {
            releaseWakeLock();
        }

        String organizationPhase = status.get("phase") != null
            ? status.get("phase").toString()
            : "";
        long indexScanned = status.get("scanned") instanceof Number
            ? ((Number) status.get("scanned")).longValue()
            : 0L;
        long indexed = status.get("indexed") instanceof Number
            ? ((Number) status.get("indexed")).longValue()
            : 0L;
        boolean indexRunning = Intrinsics.areEqual(status.get("running"), true);
        String photoPhase = status.get("photoPhase") != null
            ? status.get("photoPhase").toString()
            : "";
        int photoAnalyzedCount = status.get("photoAnalyzed") instanceof Number
            ? ((Number) status.get("photoAnalyzed")).intValue()
            : 0;
        int photoTotal = status.get("photoTotal") instanceof Number
            ? ((Number) status.get("photoTotal")).intValue()
            : 0;
        boolean peopleRunning = Intrinsics.areEqual(status.get("peopleRunning"), true);
        String peoplePhase = status.get("peoplePhase") != null
            ? status.get("peoplePhase").toString()
            : "";
        int peopleAnalyzedCount = status.get("peopleAnalyzed") instanceof Number
            ? ((Number) status.get("peopleAnalyzed")).intValue()
            : 0;
        int peopleTotal = status.get("peopleTotal") instanceof Number
            ? ((Number) status.get("peopleTotal")).intValue()
            : 0;
        boolean photoRunning = Intrinsics.areEqual(status.get("photoRunning"), true);
        // People mode applies only when people analysis is the only job running; any running index
        // or photo job takes the notification instead.
        boolean peopleMode = !indexRunning && !photoRunning && peopleRunning;
        // After these two assignments, photoAnalyzedCount and peopleTotal hold the active job's
        // done and total counts. For example, photo work at 40 of 200 shows 40/200, while people
        // mode with peopleAnalyzed 3 and peopleTotal 10 shows 3/10.
        if (peopleMode) {
            photoAnalyzedCount = peopleAnalyzedCount;
        }

        if (!peopleMode) {
            peopleTotal = photoTotal;
        }

        String title;
        // Title priority is the index phase, then the people phase, else the photo phase; with
        // nothing running, the photo branch still supplies the title.
        if (indexRunning) {
            switch (organizationPhase) {
                case "cancel_requested":
                    title = this.formatString(new Object[0], R.string.index_notification_stopping);
                    break;
                case "finalizing":
                    title = this.formatString(new Object[0], R.string.index_notification_finalizing);
                    break;
                case "preparing":
                    title = this.formatString(new Object[0], R.string.index_notification_preparing);
                    break;
                case "thermal_paused":
                    title = this.formatString(new Object[0], R.string.index_notification_cooling);
                    break;
                default:
                    title = this.formatString(new Object[0], R.string.index_notification_indexing);
                    break;
            }
        } else if (peopleMode) {
            if (peoplePhase.equals("clustering")) {
                title = this.formatString(new Object[0], R.string.people_notification_grouping);
            } else if (peoplePhase.equals("thermal_paused")) {
                title = this.formatString(new Object[0], R.string.people_notification_cooling);
            } else {
                title = this.formatString(new Object[0], R.string.people_notification_analyzing);
            }
        } else {
            switch (photoPhase) {
                case "thermal_paused":
                    title = this.formatString(new Object[0], R.string.photo_notification_cooling);
                    break;
                case "grouping":
                    title = this.formatString(new Object[0], R.string.photo_notification_grouping);
                    break;
                case "ranking":
                    title = this.formatString(new Object[0], R.string.photo_notification_ranking);
                    break;
                default:
                    title = this.formatString(new Object[0], R.string.photo_notification_analyzing);
            }
        }

        Intent openIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP together with CLEAR_TOP reuses an existing MainActivity at the top of the
        // task instead of stacking a new one.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 0 and 1 keep the open and cancel PendingIntents distinct; FLAG_IMMUTABLE
        // stops the receiver from filling in the intent.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The cancel action targets this service, so it arrives in onStartCommand.
        Intent cancelIntentAction = new Intent(this, IndexingForegroundService.class)
            .setAction("io.exampledev.offlinefilesearch.action.CANCEL_INDEX");
        PendingIntent cancelIntent = PendingIntent.getService(
            this,
            1,
            cancelIntentAction,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationBuilder builder = new NotificationBuilder(this, "offline_file_indexing");
        builder.notification.icon = android.R.drawable.stat_notify_sync;
        builder.contentTitle = NotificationBuilder.toText(title);
        String contentText;
        // While indexing runs, only the scanned and indexed counts are shown, with an
        // indeterminate bar.
        if (indexRunning) {
            contentText = this.formatString(
                new Object[]{indexScanned, indexed},
                R.string.index_notification_progress
            );
        } else {
            int resId;
            // With a total of 0, a preparing message is shown instead of a count.
            if (peopleTotal > 0) {
                resId = peopleMode ? R.string.people_notification_progress : R.string.photo_notification_progress;
                contentText = this.formatString(
                    new Object[]{photoAnalyzedCount, peopleTotal},
                    resId
                );
            } else {
                resId = peopleMode ? R.string.people_notification_preparing : R.string.photo_notification_preparing;
                contentText = this.formatString(new Object[0], resId);
            }
        }

        builder.contentText = NotificationBuilder.toText(contentText);
        builder.contentIntent = contentIntent;
        builder.category = "progress";
        builder.priority = -1;
        builder.setFlag(8);
        builder.setFlag(2);
        int progress;
        // The bar is determinate only for photo or people work with a positive total, for example
        // 40 of 200; otherwise it is indeterminate with 0/0.
        if (!indexRunning && peopleTotal > 0) {
            progress = photoAnalyzedCount;
        } else {
            progress = 0;
        }

        boolean indeterminate;
        if (!indexRunning && peopleTotal > 0) {
            indeterminate = false;
        } else {
            indeterminate = true;
        }

        int progressMax;
        if (!indexRunning && peopleTotal > 0) {
            progressMax = peopleTotal;
        } else {
            progressMax = 0;
        }

        builder.progressMax = progressMax;
        builder.progress = progress;
        builder.indeterminate = indeterminate;
        // Only indexing offers the stop action, which fires cancelIntent.
        if (indexRunning) {
            String stopLabel = this.formatString(new Object[0], R.string.stop_organization);
            NotificationAction cancelAction = new NotificationAction(android.R.drawable.ic_media_pause, stopLabel, cancelIntent);
            builder.actions.add(cancelAction);
        }

        Notification notification = builder.build();
        // The first notification goes through startForeground; later ones replace it.
        if (!this.isForeground) {
            this.startForeground(SERVICE_ID, notification);
            this.isForeground = true;
        } else {
            try {
                NotificationPoster notificationPoster = new NotificationPoster(this);
                notificationPoster.post(notification);
            } catch (SecurityException ignored) {

            }
        }
    }

    /**
     * Releases the lock only if it is still held, which skips a lock whose acquire timeout has
     * already lapsed; the lock object is kept for reuse.
     */
    public final void releaseWakeLock() {
        if (wakeLock != null) {
            PowerManager.WakeLock heldLock = wakeLock;
            if (!wakeLock.isHeld()) {
                heldLock = null;
            }

            if (heldLock != null) {
                heldLock.release();
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        ensureNotificationChannel();
        // The runtime is fetched with the application context rather than with the service itself.
        IndexingRuntimeProvider runtimeProvider = IndexingRuntime.Companion;
        Context applicationContext = this.getApplicationContext();
        applicationContext.getClass();
        runtime = runtimeProvider.getRuntime(applicationContext);
        runtime.addStatusListener(statusListener);
        // Reading the status right away means the notification and the foreground state don't wait
        // for the first listener callback.
        Map<String, Object> status = runtime.getStatus();
        lastSequence = status.get("sequence") instanceof Number
            ? ((Number) status.get("sequence")).longValue()
            : 0L;
        // This first call puts the service in the foreground, using the channel that
        // ensureNotificationChannel has just created.
        updateProgress(status);
    }

    @Override
    public final void onDestroy() {
        runtime.removeStatusListener(statusListener);
        // A null token removes every pending callback and message, including a deferred start task
        // that has not run yet.
        handler.removeCallbacksAndMessages(null);
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public final void onTimeout(int startId, int fgsType) {
        runtime.cancelIndex();
        stopIndexingService();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String actionStr;
        // A null intent gives a null action, which falls through to the default branch.
        actionStr = intent != null ? intent.getAction() : null;

        if (Intrinsics.areEqual(actionStr, "io.exampledev.offlinefilesearch.action.CANCEL_INDEX")) {
            // If cancelIndex returns false, the service stops itself right away; if it returns
            // true, the service keeps running here.
            if (!runtime.cancelIndex()) {
                stopIndexingService();
            }
        } else {
            actionStr = intent != null ? intent.getAction() : null;
            if (Intrinsics.areEqual(actionStr, "io.exampledev.offlinefilesearch.action.REFRESH_LOCALE")) {
                // Recreating the channel with the same id updates its name and description for the
                // new locale, and the repost refreshes the notification text.
                ensureNotificationChannel();
                updateProgress(runtime.getStatus());
            } else {
                // A task is posted only when no index, photo or people job is running; otherwise
                // the command changes nothing.
                boolean shouldStart = !runtime.isRunning() &&
                        !runtime.isPhotoOrganizationRunning() &&
                        !runtime.isPeopleOrganizationRunning();
                if (shouldStart) {
                    Runnable task = new DeferredTask(this, 10);
                    handler.post((Runnable) task);
                }
            }
        }

        // 2 is START_NOT_STICKY: the system won't recreate the service after killing it unless
        // start commands are pending.
        return 2;
    }

    public final void ensureNotificationChannel() {
        // Notification channels exist only from API 26, so nothing is created below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Low importance shows the notification without sound.
            NotificationChannel channel = new NotificationChannel("offline_file_indexing", this.formatString(new Object[0], R.string.organization_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(this.formatString(new Object[0], R.string.organization_channel_description));
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * The wake lock is dropped first, then the notification is removed along with the foreground
     * state, then the service stops; isForeground is reset so that any later update calls
     * startForeground again.
     */
    public final void stopIndexingService() {
        releaseWakeLock();
        stopForeground(STOP_FOREGROUND_REMOVE);
        isForeground = false;
        stopSelf();
    }

    /**
     * Looks up a localized string by resource id and formats it with a copy of args.
     */
    public final String formatString(final Object[] args, final int resId) {
        Set supportedLanguages = LocalePreferences.SUPPORTED_LANGUAGES;
        return StringResources.getString(this, resId, Arrays.copyOf(args, args.length));
    }
}
