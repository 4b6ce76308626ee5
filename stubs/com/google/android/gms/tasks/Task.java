// Stand-in for Play services' com.google.android.gms.tasks.Task (play-services-tasks is not served): the state of a
// finished task, as Tasks.await reads it. The ML Kit stand-ins return tasks that are already complete.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract boolean isCanceled();

    public abstract TResult getResult();

    public abstract Exception getException();
}
