// Stand-in under the R8 name extractors.ExtractorResult (a media3 type that was not identified; not served): only used
// as a cast.
package extractors;

public final class ExtractorResult {
}
