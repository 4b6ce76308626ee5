// Stand-in under the R8 name d7.f_2: kotlin.text.Regex, of which the code reads the compiled pattern (R8's field g;
// the real class keeps it private) and calls findAll (a). The trailing int of the second constructor is R8's
// constructor tag.
package d7;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

public final class f_2 {
    public final Pattern g;

    private final Regex regex;

    public f_2(String pattern) {
        this.regex = new Regex(pattern);
        this.g = regex.toPattern();
    }

    public f_2(String pattern, int tag) {
        this(pattern);
    }

    /** findAll(input) of the regex. */
    public static Sequence a(f_2 regex, CharSequence input) {
        return a(regex.regex, input);
    }

    /** findAll(input); each match also carries a Matcher standing at it. */
    public static Sequence a(Regex regex, CharSequence input) {
        return SequencesKt.map(regex.findAll(input, 0), found -> {
            MatchResult match = (MatchResult) found;
            Matcher matcher = regex.toPattern().matcher(input);
            matcher.find(match.getRange().getFirst());
            return new c_2(matcher, match);
        });
    }
}
