/*
 * Function callback bound to a MainActivity, where mode picks one of two jobs: mode 0 takes a map
 * and passes it to the activity through MapUpdateTask, and any other mode takes a
 * ResolvedIndexedFile and reports which deletion mode applies to it.
 */
package app.search;

import android.net.Uri;
import android.os.Build;

import io.quaveria.offlinefilesearch.MainActivity;

import java.util.Collections;
import java.util.Map;

import app.dispatch.MapUpdateTask;
import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class MainActivityCallback implements Function1 {
    public final int mode;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override // Function1
    public final Object invoke(Object obj) {
        int i = this.mode;
        MainActivity mainActivity = this.activity;
        if (i == 0) {
            Map map = (Map) obj;
            int flags = MainActivity.DEFAULT_FLAGS;
            // getClass() here and below only forces a NullPointerException on a null argument.
            map.getClass();
            // invoke may run off the UI thread, so the activity update is posted.
            mainActivity.runOnUiThread(new MapUpdateTask(16, mainActivity, map));
            return Unit.INSTANCE;
        }
        ResolvedIndexedFile resolvedIndexedFile = (ResolvedIndexedFile) obj;
        int flags = MainActivity.DEFAULT_FLAGS;
        resolvedIndexedFile.getClass();
        // The media lookup runs only on Android 11 (API 30) and later; earlier versions always get
        // a null Uri and therefore "permanent", while a found Uri yields "system_trash".
        Uri findMediaUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? MediaUriResolver.findMediaUri(mainActivity.getApplicationContext(), resolvedIndexedFile.file.getPath(), resolvedIndexedFile.record.mimeType) : null;
        Map singletonMap = Collections.singletonMap("mode", findMediaUri != null ? "system_trash" : "permanent");
        singletonMap.getClass();
        return singletonMap;
    }
}
