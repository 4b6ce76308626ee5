package app.search;

import kotlin.jvm.functions.Function2;

/**
 * Builds the paging map returned for one chunk of preview text.
 */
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
        // The staleness check comes first, so an outdated session gets no result.
        PreviewCache.checkNotStale(this.session, info);
        int totalChars = chunk.totalChars;
        // offset is maxChars capped at totalChars, and nextOffset adds the chunk length with the
        // same cap. Example: 4000, 2000 and 5000 give offsets 4000 and 5000, with hasMore false.
        int offset = this.maxChars;
        if (offset > totalChars) {
            offset = totalChars;
        }
        int nextOffset = chunk.characterCount + offset;
        if (nextOffset > totalChars) {
            nextOffset = totalChars;
        }
        String text = chunk.text;
        boolean hasMore = nextOffset < totalChars;
        String contentSource = chunk.contentSource;
        // A content length of 1000000 or more counts as partial regardless of contentSource.
        boolean partial = d7.h_2.e(info.contentSource, "partial", false) || info.contentLength >= 1000000;
        l6.d_2[] pairs = new l6.d_2[8];
        pairs[0] = new l6.d_2("text", text);
        pairs[1] = new l6.d_2("offset", Integer.valueOf(offset));
        pairs[2] = new l6.d_2("nextOffset", Integer.valueOf(nextOffset));
        pairs[3] = new l6.d_2("totalChars", Integer.valueOf(totalChars));
        pairs[4] = new l6.d_2("hasMore", Boolean.valueOf(hasMore));
        pairs[5] = new l6.d_2("source", contentSource);
        // The same source value is written under two keys.
        pairs[6] = new l6.d_2("contentSource", contentSource);
        pairs[7] = new l6.d_2("isPartial", Boolean.valueOf(partial));
        return m6.s_2.c(pairs);
    }
}
