// Stand-in for media3's androidx.media3.extractor.ExtractorsFactory under the R8 name extraction.ExtractorsFactory
// (media3 is not served).
package extraction;

public interface ExtractorsFactory {
    Extractor[] createExtractors();
}
