// Stand-in under the R8 name com.google.android.gms.internal.mlkit_vision_internal_vkp.pf: R8's outline of Play services' Tasks.await(task): the task's result, or its failure as an ExecutionException (passed on unchecked, as the Kotlin callers see it). The task stand-ins are complete when they are handed out, so nothing waits here.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public final class pf {
    private pf() {
    }

    public static <T> T a(Task<T> task) {
        if (task.isSuccessful()) {
            return task.getResult();
        }
        if (task.isCanceled()) {
            throw new CancellationException("Task is already canceled");
        }
        throw pf.<RuntimeException>sneakyThrow(new ExecutionException(task.getException()));
    }

    private static <E extends Throwable> E sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }
}
