// Stand-in under the R8 name extractors.ExtractorConfig (a media3 type that was not identified; not served): only used
// as a constructor argument that is not read.
package extractors;

public final class ExtractorConfig {
}
