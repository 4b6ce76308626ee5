/*
 * Bridges a background task to a Flutter method-channel reply. run calls the task on the executor
 * thread, then posts either onSuccess with the value or result.error with a code and message to
 * the UI thread. The attachment check runs when the posted block executes, so a detach that
 * happens after the task ends still suppresses the reply.
 */
package io.quaveria.offlinefilesearch;

import app.search.SearchException;

import io.flutter.plugin.common.MethodChannel;


import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Runs a method-channel task on an executor thread and answers on the UI thread: onSuccess with
 * the value, or the error's code and message. Nothing is answered once the activity is gone or
 * the task was interrupted by the executor's shutdown.
 */
public final class ExecutorTask implements Runnable {
    public final Function0 task;
    public final MainActivity activity;
    /**
     * Decides how the value is answered. This class never calls result.success itself; it calls
     * result directly only for errors.
     */
    public final Function1 onSuccess;
    public final MethodChannel.Result result;
    public final int kind;

    public ExecutorTask(Function0 task, MainActivity activity, Function1 onSuccess, MethodChannel.Result result, int kind) {
        this.task = task;
        this.activity = activity;
        this.onSuccess = onSuccess;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Object value;
        try {
            value = this.task.invoke();
        } catch (Throwable error) {
            // Tasks throw the checked SearchException without declaring it, so any Throwable is
            // caught here.
            if (error instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                return;
            }
            String code;
            String message;
            if (error instanceof SearchException) {
                code = ((SearchException) error).code;
                message = error.getMessage();
            } else {
                code = "OPERATION_FAILED";
                // The message is never null: an exception without one reports its class simple
                // name, for example "NullPointerException".
                message = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            }
            // Flutter method-channel results must be answered on the platform main thread, hence
            // the hop to the UI thread for both outcomes.
            this.activity.runOnUiThread(() -> {
                if (this.activity.isAttached().get()) {
                    this.result.error(code, message, null);
                }
            });
            return;
        }
        // Successful values, including null, go to onSuccess. The interrupt check is not repeated
        // on this path.
        this.activity.runOnUiThread(() -> {
            if (this.activity.isAttached().get()) {
                this.onSuccess.invoke(value);
            }
        });
    }
}
