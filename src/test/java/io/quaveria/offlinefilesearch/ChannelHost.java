package io.quaveria.offlinefilesearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * The Flutter side and the device under Robolectric: starts MainActivity, calls its method channel, listens to
 * its event channel, and waits for answers while running the main looper.
 */
final class ChannelHost {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final List<Object> events = new CopyOnWriteArrayList<>();

    private ChannelHost() {
        // The runtime lives for the process; each host starts from a fresh one.
        IndexingRuntime.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static ChannelHost start() {
        return new ChannelHost();
    }

    /** The engine's workers end with the host, so the next host starts alone. */
    void stop() {
        activity.getSearchEngine().detach();
    }

    /** One answer from the method channel: value, or error code/message/details, or not implemented. */
    static final class Answer implements a6.o_2 {
        volatile boolean done;
        volatile boolean notImplemented;
        volatile Object value;
        volatile String code;
        volatile String message;
        volatile Object details;

        @Override
        public void a(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
            done = true;
        }

        @Override
        public void b() {
            notImplemented = true;
            done = true;
        }

        @Override
        public void d(Object value) {
            this.value = value;
            done = true;
        }
    }

    /** Sends a call without waiting, for answers that come only after a system screen returns. */
    Answer send(String method, Object arguments) {
        Answer answer = new Answer();
        activity.getFlutterEngine().getDartExecutor()
            .invokeMethod(MainActivity.METHOD_CHANNEL, method, arguments, answer);
        return answer;
    }

    Answer call(String method, Object arguments) {
        Answer answer = send(method, arguments);
        long deadline = System.currentTimeMillis() + 60_000L;
        while (!answer.done && System.currentTimeMillis() < deadline) {
            idle();
        }
        return answer;
    }

    void listen() {
        activity.getFlutterEngine().getDartExecutor().listen(MainActivity.EVENT_CHANNEL, events::add);
    }

    void cancel() {
        activity.getFlutterEngine().getDartExecutor().cancel(MainActivity.EVENT_CHANNEL);
    }

    /** The folder becomes the primary shared storage volume, as StorageManager and Environment report it. */
    static void mount(File root) {
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // An absolute path is taken as it is: the folder becomes the external storage directory.
        ShadowEnvironment.addExternalDir(root.getAbsolutePath());
        Context context = RuntimeEnvironment.getApplication();
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        shadowOf(storageManager).resetStorageVolumeList();
        shadowOf(storageManager).addStorageVolume(
            new StorageVolumeBuilder("primary", root, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        // The system media provider of the device: its volumes, version, generation and trash.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * The user's answer to the system confirmation the app is waiting for, if any: the media
     * provider carries it out, and the activity gets the result as from the system screen.
     */
    boolean answerConfirmation(boolean confirm) {
        MediaProvider provider = MediaProvider.current;
        if (provider == null || provider.pendingRequests.isEmpty()) {
            return false;
        }
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        activity.onActivityResult(requestCode, MediaProvider.answer(confirm), null);
        return true;
    }

    /**
     * What the user's switch in "All files access" settings does: the app-op becomes allowed, or
     * goes back to the platform default, under which the app holds no access.
     */
    static void setAllFilesAccess(boolean granted) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            context.getApplicationInfo().uid,
            context.getPackageName(),
            granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /** Runs what is posted to the main looper, giving worker threads a moment. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
