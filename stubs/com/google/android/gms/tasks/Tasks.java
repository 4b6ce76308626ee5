// Stand-in for Play services' com.google.android.gms.tasks.Tasks (play-services-tasks is not served): forResult and
// forException hand out tasks that are already complete, as the ML Kit stand-ins return them, and await reads them:
// the task's result, or its failure as an ExecutionException. await is declared without its checked exceptions
// (they are passed on unchecked, as the Kotlin callers see them), and as the tasks are complete nothing waits.
package com.google.android.gms.tasks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    /**
     * Unlike Play services, this never rejects a call on the main thread, where the real await
     * throws IllegalStateException.
     */
    public static <TResult> TResult await(Task<TResult> task) {
        if (task.isSuccessful()) {
            return task.getResult();
        }
        if (task.isCanceled()) {
            throw new CancellationException("Task is already canceled");
        }
        throw Tasks.<RuntimeException>sneakyThrow(new ExecutionException(task.getException()));
    }

    private static <E extends Throwable> E sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Done<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Done<>(null, exception);
    }

    private static final class Done<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        Done(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public TResult getResult() {
            // Play services throws RuntimeExecutionException here instead.
            if (exception != null) {
                throw new IllegalStateException(exception);
            }
            return result;
        }

        @Override
        public Exception getException() {
            return exception;
        }
    }
}
