/*
 * Thin static wrappers over two platform APIs, plus an empty method.
 */
package app.search;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import dalvik.system.DelegateLastClassLoader;

public abstract class MediaFrames {
    public static Bitmap extractScaledFrame(MediaMetadataRetriever retriever, long timeUs, int width, int height) {
        // Option 3 is MediaMetadataRetriever.OPTION_CLOSEST, so the frame nearest timeUs is
        // returned, not only a sync frame.
        return retriever.getScaledFrameAtTime(timeUs, 0x3, width, height);
    }

    public static DelegateLastClassLoader newDelegateLastClassLoader(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static void noop() {}
}
