/*
 * Two-argument Kotlin function object whose behavior is chosen by kind, with its captured values
 * held in first and second. Kind 0 calls PreviewCache.checkNotStale on the record of each resolved
 * file and returns the accumulator. Every other kind passes an index and a face candidate to
 * PersonFaceAnalyzer.processFaceCandidate, together with the captured analyzer and bitmap.
 */
package app.search;

import android.graphics.Bitmap;

import io.quaveria.offlinefilesearch.PersonFaceAnalyzer;

import kotlin.jvm.functions.Function2;

public final class AnalyzerDispatch implements Function2 {
    public final int kind;
    public final Object first;
    public final Object second;

    public AnalyzerDispatch(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object arg, Object arg1) {
        switch (kind) {
            case 0:
                {
                    PreviewSession session = (PreviewSession) this.second;
                    ResolvedIndexedFile event = (ResolvedIndexedFile) arg;
                    IndexedPreviewTextChunk accumulator = (IndexedPreviewTextChunk) arg1;
                    IndexedFilePreviewRecord payload = event.record;
                    PreviewCache.checkNotStale(session, payload);
                    // The accumulator comes back unchanged. Kind 0 reads only second and ignores
                    // first.
                    return accumulator;
                }
            default:
                return PersonFaceAnalyzer.processFaceCandidate((PersonFaceAnalyzer) this.first, (Bitmap) this.second,
                        (Integer) arg, (FaceCandidate) arg1);
        }
    }
}
