// Stand-in for media3's SubtitleParser.Factory under the R8 name parsing.ParserFactory (media3 is not served): DEFAULT
// stands for SubtitleParser.Factory.UNSUPPORTED.
package parsing;

/**
 * No methods, unlike SubtitleParser.Factory.
 */
public final class ParserFactory {
    public static final ParserFactory DEFAULT = new ParserFactory();

    private ParserFactory() {
    }
}
