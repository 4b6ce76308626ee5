// Stand-in under the R8 name d7.f_2: the static findAll (a) of kotlin.text.Regex. Each match is a d7.c_2, which also
// carries the java.util.regex.Matcher standing at it, since the code reads that matcher.
package d7;

import java.util.regex.Matcher;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

public final class f_2 {
    private f_2() {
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
