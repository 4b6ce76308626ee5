// Stand-in under the R8 name text.CompiledPattern: kotlin.text.Regex (the trailing int is R8's constructor tag), of
// which the code reads only the compiled pattern.
package text;

import java.util.regex.Pattern;

public final class CompiledPattern {
    public final Pattern pattern;

    public CompiledPattern(String pattern, int tag) {
        this.pattern = new kotlin.text.Regex(pattern).toPattern();
    }
}
