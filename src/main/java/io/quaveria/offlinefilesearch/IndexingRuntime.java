/*
 * Holds one LocalFileSearchEngine for the process. The engine's status callback feeds the
 * StateStore, which listeners subscribe to. Every start method calls the engine first, then starts
 * the foreground service if any job is now running. The service is started, never stopped, from
 * here.
 */
package io.quaveria.offlinefilesearch;

import android.content.Context;
import android.content.Intent;

import app.search.IndexingRuntimeProvider;
import app.search.IndexingStartOutcome;
import app.search.StateStore;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The process-wide owner of the search engine. Status maps from the engine go through the state
 * store to its listeners, and the foreground service is started while a job runs. It lives as long
 * as the process.
 */
public final class IndexingRuntime {
    public static final IndexingRuntimeProvider Companion = new IndexingRuntimeProvider();
    /**
     * Volatile so a value written on one thread is seen by readers on others without locking.
     */
    public static volatile IndexingRuntime instance;

    public final Context context;
    /**
     * Status maps go here; getStatus and the listener methods read from it.
     */
    public final StateStore stateStore = new StateStore();
    public final LocalFileSearchEngine searchEngine;

    public IndexingRuntime(Context context, Object marker) {
        this.context = context;
        // The engine is created with this callback, so every status it publishes is written to the
        // store. The callback runs on whatever thread the engine publishes from.
        this.searchEngine = new LocalFileSearchEngine(context, status -> {
            stateStore.update(status);
            return Unit.INSTANCE;
        });
    }

    public final void addStatusListener(Function1 listener) {
        // Listeners are added to the store's collection directly. Adding the same one twice
        // depends on that collection's behaviour.
        stateStore.listeners.add(listener);
    }

    public final void removeStatusListener(Function1 listener) {
        stateStore.listeners.remove(listener);
    }

    /**
     * The last published status, so callers on the main thread skip the database; the engine is
     * asked only before it has published anything.
     */
    public final Map<String, Object> getStatus() {
        Map<String, Object> state = (Map<String, Object>) stateStore.state;
        // An empty map means nothing has been published yet. Only then does the call go to the
        // engine.
        return state.isEmpty() ? searchEngine.getStatus() : state;
    }

    public final IndexingStartOutcome startIndex() {
        boolean started = searchEngine.startIndex();
        String error = null;
        // The service is started even when this start was refused but a run is already going, so a
        // second start also brings up the notification.
        if (started || isRunning()) {
            error = startService();
        }
        // Running is read again after the service start, and error is null when the platform
        // accepted the service.
        return new IndexingStartOutcome(error, started, isRunning());
    }

    public final boolean cancelIndex() {
        return searchEngine.cancelIndex();
    }

    public final boolean isRunning() {
        return searchEngine.isRunning();
    }

    public final boolean isPhotoOrganizationRunning() {
        return searchEngine.isPhotoOrganizationRunning();
    }

    public final boolean isPeopleOrganizationRunning() {
        return searchEngine.isPeopleOrganizationRunning();
    }

    /**
     * Called once file access is granted. While an index runs the engine defers the pass itself.
     */
    public final void ensurePhotoOrganizationStarted() {
        // Passes false, so no rebuild.
        startPhotoOrganization(false);
    }

    public final boolean startPhotoOrganization(boolean rebuild) {
        boolean started = searchEngine.startPhotoOrganization(rebuild);
        // Called whether or not this start succeeded, for the same reason as in startIndex. Any
        // refusal message from startService is dropped here.
        startServiceIfRunning();
        return started;
    }

    public final boolean startPeopleOrganization(boolean rebuild) {
        boolean started = searchEngine.startPeopleOrganization(rebuild);
        startServiceIfRunning();
        return started;
    }

    /** Whether an index run, photo organization or people organization is running. */
    public final boolean isAnyJobRunning() {
        // Short-circuits, so later engine checks are skipped once one job is found running.
        return isRunning() || isPhotoOrganizationRunning() || isPeopleOrganizationRunning();
    }

    private void startServiceIfRunning() {
        if (isAnyJobRunning()) {
            startService();
        }
    }

    /**
     * Starts (or re-delivers a start to) the foreground service. Returns why the platform refused
     * it, or null. ForegroundServiceStartNotAllowedException is an IllegalStateException.
     */
    private String startService() {
        try {
            context.startForegroundService(new Intent(context, IndexingForegroundService.class));
            return null;
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught; any other failure propagates to the caller.
            // The result is never an empty null message: it falls back to the class name.
            return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
    }
}
