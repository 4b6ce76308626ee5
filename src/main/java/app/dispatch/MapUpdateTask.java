/*
 * Applies one posted update when run. kind picks the branch. target is cast to the
 * IndexingForegroundService or MainActivity that branch needs, and arg to the status map or
 * preview id. Kinds 13 and 15 have their own branches, and every other kind falls to the event
 * send. The fields must therefore match the kind, or the casts throw ClassCastException.
 */
package app.dispatch;

import io.quaveria.offlinefilesearch.IndexingForegroundService;
import io.quaveria.offlinefilesearch.MainActivity;

import java.io.File;
import java.util.Map;

/**
 * One Runnable for several posted updates: kind 13 hands a status map to the service, kind 15
 * deletes a released preview's files, kind 16 sends a status map to the event stream.
 */
public final class MapUpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public MapUpdateTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 13: {
                IndexingForegroundService service = (IndexingForegroundService) this.target;
                Map status = (Map) this.arg;
                // A missing or non-numeric sequence counts as 0; maps not above the last one are
                // dropped, so a late update never redraws an older state.
                long sequence = status.get("sequence") instanceof Number
                    ? ((Number) status.get("sequence")).longValue()
                    : 0L;
                // Example: with lastSequence 5, an update carrying 5 is dropped and one carrying 6
                // goes on. Once any positive sequence is stored, maps without one are always
                // dropped.
                if (sequence <= service.lastSequence) {
                    return;
                }
                // The sequence is stored before the branch, so a stopping update also advances it
                // and later, older running updates are dropped instead of restarting progress.
                service.lastSequence = sequence;
                // The service stays only while some job runs.
                if (Boolean.TRUE.equals(status.get("running"))
                    || Boolean.TRUE.equals(status.get("photoRunning"))
                    || Boolean.TRUE.equals(status.get("peopleRunning"))) {
                    service.updateProgress(status);
                } else {
                    service.stopIndexingService();
                }
                return;
            }
            case 15: {
                MainActivity activity = (MainActivity) this.target;
                String previewId = (String) this.arg;
                try {
                    // deleteRecursively removes the folder named by previewId under previewDir.
                    // Its false result for a partial delete is ignored.
                    kotlin.io.FilesKt.deleteRecursively(new File(activity.getPreviewManager().previewDir, previewId));
                } catch (Exception e) {
                    // The session is already gone from the map; leftover files are not an error.
                }
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.target;
                activity.sendEvent((Map) this.arg);
            }
        }
    }
}
