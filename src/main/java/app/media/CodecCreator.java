/*
 * Creates and configures a MediaCodec by name, grows a 2D bounding box from transformed points,
 * attaches restore observers to a lifecycle, and runs a serialized queue of pending tasks, all
 * through three shared untyped fields. Each method casts state and queue to the type it needs, so
 * an instance only works for methods whose expected objects were stored there; a mismatch throws
 * ClassCastException. shouldWrapCodec is read and written by several of these paths, so setting it
 * in one role changes the others.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Trace;
import android.view.Surface;

import androidx.lifecycle.k_2;
import androidx.lifecycle.q_2;
import androidx.lifecycle.s_2;

import codec.DirectBufferEnqueuer;

import codecsetup.CodecConfiguration;

import control.CodecController;

import io.flutter.plugin.platform.f_2;

import java.io.IOException;
import java.util.ArrayDeque;

import logging.Logger;

import mediacodec.AsyncBufferEnqueuer;
import mediacodec.BufferEnqueuer;
import mediacodec.CodecFactory;
import mediacodec.CodecInfo;
import mediacodec.ThreadSupplier;

import savedstate.OwnerObserver;
import savedstate.RegistryObserver;

import state.StateRegistry;

import tasks.PendingTask;
import tasks.TaskTarget;

/** Creates codecs using {@link MediaCodec#createByCodecName(String)}. */
public final class CodecCreator implements CodecFactory {

    /**
     * Cast as needed: ThreadSupplier in createCodec, a 4x4 double matrix in updateBounds, the q_2
     * object in attachRegistry, and a plain lock in enqueue and drain.
     */
    public Object state;
    public Object queue;
    public boolean shouldWrapCodec;

    @Override
    public f_2 createCodec(CodecConfiguration configuration) throws IOException {
        String codecName = ((CodecInfo) configuration.codecInfo).name;
        f_2 result = null;
        MediaCodec sync = null;
        try {
            Trace.beginSection("createCodec:" + codecName);
            sync = MediaCodec.createByCodecName(codecName);
            BufferEnqueuer queueingProxy;
            int asyncFlags = 0;
            // The direct enqueuer and flag value 4 are used only with the flag set on API level 36
            // or higher; otherwise buffers go through the async enqueuer on the thread supplied by
            // queue.
            if(shouldWrapCodec && Build.VERSION.SDK_INT >= 36) {
                queueingProxy = new DirectBufferEnqueuer(sync, 28);
                asyncFlags = 4;
            } else {
                queueingProxy = new AsyncBufferEnqueuer(sync,
                        ((HandlerThread) ((ThreadSupplier) queue).get()));
            }

            result = new f_2(
                    sync,
                    (HandlerThread) ((ThreadSupplier) state).get(),
                    queueingProxy,
                    (CodecController) configuration.controller);
            Trace.endSection();
            Surface surface = (Surface)configuration.surface;
            // Flag 8 is added only with no output surface, detached-surface support and API level
            // 35 or higher; together with the direct path this gives 4 | 8 = 12.
            if(surface == null && ((CodecInfo)configuration.codecInfo).detachedSurfaceSupported && Build.VERSION.SDK_INT >= 35) {
                asyncFlags |= 8;
            }
            f_2.b(result, (MediaFormat)configuration.mediaFormat, surface, (MediaCrypto)configuration.crypto, asyncFlags);
            return result;
        } catch (Exception e) {
            // Releases the wrapper once it exists, otherwise the raw codec if it was created, then
            // rethrows the original exception.
            if (result == null) {
                if (sync != null) {
                    sync.release();
                }
            } else {
                result.release();
            }
            throw e;
        }
    }

    public void updateBounds(double x, double y) {
        double[] matrix = (double[])state;
        // Applies state as a column-major 4x4 matrix to (x, y, 0, 1); with shouldWrapCodec set the
        // perspective divide is skipped. Example: identity matrix and point (2, 3) give w = 1 and
        // (2, 3).
        double result_w = shouldWrapCodec ? 1 : 1 / (matrix[3] * x + matrix[7] * y + matrix[15]);
        double frag_x = (matrix[0] * x + matrix[4] * y + matrix[12]) * result_w;
        double frag_y = (matrix[1] * x + matrix[5] * y + matrix[13]) * result_w;
        // queue holds [minX, maxX, minY, maxY], and a coordinate below the minimum only lowers the
        // minimum. Example: bounds [0, 1, 0, 1] and point (2, 3) become [0, 2, 0, 3].
        double[] bounds = (double[])queue;
        if (frag_x < bounds[0]) {
            bounds[0] = frag_x;
        } else if (frag_x > bounds[1]) {
            bounds[1] = frag_x;
        }
        if (frag_y < bounds[2]) {
            bounds[2] = frag_y;
        } else if (frag_y > bounds[3]) {
            bounds[3] = frag_y;
        }
    }

    /**
     * Registers the restore observers on the owner's lifecycle. Must be called while the owner
     * is still in its initialization stage, and only once per registry.
     */
    public void attachRegistry() {
        s_2 lifecycle = ((q_2)state).b();
        // Logs an illegal state and registers nothing unless the lifecycle's c field equals
        // INITIALIZED.
        if (lifecycle.c != k_2.INITIALIZED) {
            Logger.illegalState("Restarter must be created only during owner's initialization stage");
            return;
        }
        // Added before the duplicate check, so a call on an already attached registry still adds
        // this owner observer.
        lifecycle.b(new OwnerObserver(state, 0));
        StateRegistry registry = (StateRegistry)queue;
        if(registry.attached) {
            Logger.illegalState("SavedStateRegistry was already attached.");
            return;
        }
        lifecycle.b(new RegistryObserver(registry));
        // Marks the registry so a second attach is rejected; setting shouldWrapCodec here also
        // changes createCodec and drain on this instance.
        registry.attached = true;
        shouldWrapCodec = true;
    }

    public void enqueue(PendingTask task) {
        synchronized (state) {
            if (queue == null) {
                queue = new ArrayDeque<>();
            }
            ((ArrayDeque) queue).add(task);
        }
    }

    public void drain(TaskTarget trigger) {
        synchronized (state) {
            // shouldWrapCodec serves as a draining flag: a concurrent or reentrant call returns at
            // once and leaves its tasks to the drain already running.
            if (queue == null || shouldWrapCodec) {
                return;
            }
            shouldWrapCodec = true;
        }
        while (true) {
            PendingTask task;
            synchronized (state) {
                // Each task is polled under the lock but run outside it, so a task may enqueue
                // more work that this loop then picks up; the flag is cleared only once the queue
                // is empty.
                task = (PendingTask) ((ArrayDeque) queue).poll();
                if (task == null) {
                    shouldWrapCodec = false;
                    break;
                }
            }
            task.run(trigger);
        }
    }
}
