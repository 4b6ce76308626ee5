// Stand-in under the R8 name text.Regex: kotlin.text.Regex, of which the code reads only the compiled pattern
// (the real class keeps it private).
package text;

import java.util.regex.Pattern;

public final class Regex {
    public final Pattern pattern;

    public Regex(String pattern) {
        this.pattern = new kotlin.text.Regex(pattern).toPattern();
    }
}
