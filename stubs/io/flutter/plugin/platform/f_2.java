// Stand-in under the R8 name io.flutter.plugin.platform.f_2: media3's AsynchronousMediaCodecAdapter, which R8 moved
// here (media3 is not served). b() is initialize: start the callback thread, then configure and start the codec;
// release() releases the codec and stops the thread. The buffer enqueuer and loudness controller are media3 types
// the build lacks, so they are only kept.
package io.flutter.plugin.platform;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.HandlerThread;
import android.view.Surface;

public final class f_2 {
    private final MediaCodec codec;
    private final HandlerThread callbackThread;
    private final Object bufferEnqueuer;
    private final Object loudnessController;

    public f_2(MediaCodec codec, HandlerThread callbackThread, Object bufferEnqueuer, Object loudnessController) {
        this.codec = codec;
        this.callbackThread = callbackThread;
        this.bufferEnqueuer = bufferEnqueuer;
        this.loudnessController = loudnessController;
    }

    public static void b(f_2 adapter, MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        adapter.callbackThread.start();
        adapter.codec.configure(format, surface, crypto, flags);
        adapter.codec.start();
    }

    public void release() {
        try {
            codec.release();
        } finally {
            callbackThread.quit();
        }
    }
}
