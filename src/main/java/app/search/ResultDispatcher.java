package app.search;

import io.quaveria.offlinefilesearch.MainActivity;

import java.util.Map;

/**
 * All three modes behave identically. A failure result takes precedence over data.
 */
public final class ResultDispatcher implements Runnable {
    public final a6.o_2 callback;
    public final SearchFailure result;
    public final Map data;
    public final MainActivity activity;
    public final int mode;

    public ResultDispatcher(MainActivity activity, SearchFailure result, a6.o_2 callback, Map data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
        this.callback = callback;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Nothing is delivered once the activity has stopped running, so the callback is
                // never invoked in that state.
                if (activity.isActive().get()) {
                    if (result != null) {
                        callback.a(result.code, result.message, null);
                    } else {
                        callback.d(data);
                    }
                }
                return;
            case 1:
                if (activity.isActive().get()) {
                    if (result != null) {
                        callback.a(result.code, result.message, null);
                    } else {
                        callback.d(data);
                    }
                }
                return;
            default:
                if (activity.isActive().get()) {
                    if (result != null) {
                        callback.a(result.code, result.message, null);
                    } else {
                        callback.d(data);
                    }
                }
                return;
        }
    }
}
