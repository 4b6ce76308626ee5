// Stand-in under the R8 name parsers.DefaultExtractor (a media3 extractor with a no-argument constructor; not served).
package parsers;

import extraction.Extractor;

/**
 * Empty body, unlike media3's extractors.
 */
public final class DefaultExtractor implements Extractor {
}
