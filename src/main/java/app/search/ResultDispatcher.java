/*
 * Runnable that answers a Flutter MethodChannel.Result: with an error carrying the SearchFailure's
 * code and message when a failure is present, otherwise with the data map as success.
 */
package app.search;

import io.flutter.plugin.common.MethodChannel;

import io.quaveria.offlinefilesearch.MainActivity;

import java.util.Map;

public final class ResultDispatcher implements Runnable {
    public final MethodChannel.Result callback;
    public final SearchFailure result;
    public final Map data;
    public final MainActivity activity;
    public final int mode;

    public ResultDispatcher(MainActivity activity, SearchFailure result, MethodChannel.Result callback, Map data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
        this.callback = callback;
        this.data = data;
    }

    @Override
    public final void run() {
        // All three branches, for mode 0, mode 1 and any other value, run the same steps, so mode
        // does not change delivery.
        switch (mode) {
            case 0:
                // When the activity's isActive flag reads false the callback is not called at all,
                // and the caller's result stays unanswered.
                if (activity.isActive().get()) {
                    if (result != null) {
                        // The error details argument is always null, and a failure takes
                        // precedence over data even if data is also set.
                        callback.error(result.code, result.message, null);
                    } else {
                        callback.success(data);
                    }
                }
                return;
            case 1:
                if (activity.isActive().get()) {
                    if (result != null) {
                        callback.error(result.code, result.message, null);
                    } else {
                        callback.success(data);
                    }
                }
                return;
            default:
                if (activity.isActive().get()) {
                    if (result != null) {
                        callback.error(result.code, result.message, null);
                    } else {
                        callback.success(data);
                    }
                }
                return;
        }
    }
}
