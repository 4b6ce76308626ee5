/*
 * Exercises IndexingForegroundService against a fresh IndexingRuntime, whose stateStore supplies
 * the run status the service shows. Each test resets the singleton so that state from earlier
 * tests cannot carry over. A running status makes the service post a progress notification with a
 * Stop action. A later status with running false, or a start or cancel while nothing runs, makes
 * the service stop itself.
 */
package io.quaveria.offlinefilesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class IndexingForegroundServiceTest {
    private static final String ACTION_PREFIX = "io.exampledev.offlinefilesearch.action.";
    private final Context context = RuntimeEnvironment.getApplication();
    private IndexingRuntime runtime;

    @Before
    public void freshRuntime() {
        // Clearing instance first makes getRuntime build a new runtime for this test rather than
        // return one a previous test left behind.
        IndexingRuntime.instance = null;
        runtime = IndexingRuntime.Companion.getRuntime(context);
    }

    @After
    public void stopEngine() {
        runtime.searchEngine.detach();
    }

    /**
     * Builds a status map in the shape the service reads; tests pass a higher sequence for each
     * later update.
     */
    private static Map<String, Object> status(boolean running, long sequence) {
        Map<String, Object> status = new HashMap<>();
        status.put("running", running);
        status.put("phase", "scanning");
        status.put("scanned", 12L);
        status.put("indexed", 5L);
        status.put("sequence", sequence);
        return status;
    }

    @Test
    public void indexingNotificationShowsProgressAndStopsWhenTheRunEnds() {
        runtime.stateStore.update(status(true, 1_000L));
        IndexingForegroundService service = Robolectric.buildService(IndexingForegroundService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Indexing files", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text comes from the scanned and indexed counts, 12 and 5, of the status stored
        // before the service was created.
        assertEquals("12 scanned, 5 indexed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stop", notification.actions[0].title.toString());
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // The Stop action's pending intent carries the CANCEL_INDEX action under ACTION_PREFIX.
        assertEquals(ACTION_PREFIX + "CANCEL_INDEX", stop.getAction());
        runtime.stateStore.update(status(false, 1_001L));
        // Idling the main looper runs the pending work for the running false update, after which
        // the service has stopped itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refreshLocaleRedrawsAndCancelWithNothingRunningStops() {
        ServiceController<IndexingForegroundService> controller = Robolectric.buildService(
            IndexingForegroundService.class, new Intent(ACTION_PREFIX + "REFRESH_LOCALE")).create().startCommand(0, 1);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals("Indexing and organizing", manager.getNotificationChannel("offline_file_indexing").getName().toString());
        assertNotNull(shadowOf(manager).getNotification(20_294));
        // A CANCEL_INDEX with nothing running has no run to stop, so the service stops itself.
        controller.withIntent(new Intent(ACTION_PREFIX + "CANCEL_INDEX")).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void aStartWhileNothingRunsStopsTheService() {
        ServiceController<IndexingForegroundService> controller =
            Robolectric.buildService(IndexingForegroundService.class).create().startCommand(0, 1);
        // With no running status in the store, a plain start leaves the service nothing to show,
        // and after the looper idles it has stopped itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
