/*
 * Turns a text chunk that has already been read from an indexed file into an insertion-ordered map
 * that describes one page of preview text and where the next page starts.
 */
package app.search;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public final class TextChunkReader implements Function2 {
    public final int maxChars;
    public final PreviewSession session;
    public final PreviewCache cache;

    public TextChunkReader(PreviewCache cache, PreviewSession session, int maxChars) {
        this.cache = cache;
        this.session = session;
        this.maxChars = maxChars;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ResolvedIndexedFile resolved = (ResolvedIndexedFile) obj;
        IndexedPreviewTextChunk chunk = (IndexedPreviewTextChunk) obj2;
        IndexedFilePreviewRecord info = resolved.record;
        // The staleness check for the session runs before any value is read from the chunk.
        PreviewCache.checkNotStale(this.session, info);
        int totalChars = chunk.totalChars;
        int offset = this.maxChars;
        if (offset > totalChars) {
            offset = totalChars;
        }
        // offset is maxChars clamped to totalChars, and nextOffset adds the chunk's characterCount
        // and is clamped again: maxChars 1000, totalChars 5000 and characterCount 2000 give offset
        // 1000, nextOffset 3000 and hasMore true.
        int nextOffset = chunk.characterCount + offset;
        if (nextOffset > totalChars) {
            nextOffset = totalChars;
        }
        String text = chunk.text;
        boolean hasMore = nextOffset < totalChars;
        String contentSource = chunk.contentSource;
        // The record counts as partial when its content source contains the lowercase text partial
        // or its content length is at least one million.
        boolean partial = StringsKt.contains(info.contentSource, "partial", false) || info.contentLength >= 1000000;
        Pair[] pairs = new Pair[8];
        pairs[0] = new Pair("text", text);
        pairs[1] = new Pair("offset", Integer.valueOf(offset));
        pairs[2] = new Pair("nextOffset", Integer.valueOf(nextOffset));
        pairs[3] = new Pair("totalChars", Integer.valueOf(totalChars));
        pairs[4] = new Pair("hasMore", Boolean.valueOf(hasMore));
        // The chunk's source is sent under both the source and contentSource keys.
        pairs[5] = new Pair("source", contentSource);
        pairs[6] = new Pair("contentSource", contentSource);
        pairs[7] = new Pair("isPartial", Boolean.valueOf(partial));
        return MapsKt.linkedMapOf(pairs);
    }
}
