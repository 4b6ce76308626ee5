// Stand-in under the R8 name split.CharFilter: Guava's CharMatcher (Guava is not served to the app); NONE is
// CharMatcher.none(), which matches no character.
package split;

public final class CharFilter {
    public static final CharFilter NONE = new CharFilter();

    private CharFilter() {
    }

    public boolean matches(char c) {
        return false;
    }
}
