/*
 * Wraps one edit of a person's photo set as a no-argument function for an executor, such as the
 * one ExecutorTask runs. invoke forwards the identity id and path list to the activity's search
 * engine and returns that call's result.
 */
package app.search;

import io.quaveria.offlinefilesearch.MainActivity;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * Runs one person-photo edit on the executor. Mode 1 adds the photos back to the person (restores
 * faces that were removed earlier); mode 0 removes them. The result is the number of faces changed.
 */
public final class PersonIdentityTask implements Function0 {
    public final MainActivity activity;
    public final String identityId;
    public final List<String> paths;
    public final int mode;

    public PersonIdentityTask(MainActivity activity, String identityId, List<String> paths, int mode) {
        this.activity = activity;
        this.identityId = identityId;
        this.paths = paths;
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        // Only 1 restores. Any other value takes the exclude branch, not just 0.
        if (this.mode == 1) {
            // The engine is fetched from the activity when the task runs, not when it is built.
            return this.activity.getSearchEngine().restorePhotosToPersonIdentity(this.identityId, this.paths);
        }
        return this.activity.getSearchEngine().excludePhotosFromPersonIdentity(this.identityId, this.paths);
    }
}
