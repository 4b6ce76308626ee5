// Stand-in for media3's androidx.media3.extractor.Extractor under the R8 name extraction.Extractor (media3 is not
// served).
package extraction;

public interface Extractor {
}
