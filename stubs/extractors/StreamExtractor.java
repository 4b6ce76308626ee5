// Stand-in for media3's Mp4Extractor(SubtitleParser.Factory, flags) under the R8 name extractors.StreamExtractor (media3
// is not served): it holds what it is built with.
package extractors;

import extraction.Extractor;
import parsing.ParserFactory;

public final class StreamExtractor implements Extractor {
    public final ParserFactory parserFactory;
    public final int flags;

    public StreamExtractor(ParserFactory parserFactory, int flags) {
        this.parserFactory = parserFactory;
        this.flags = flags;
    }
}
