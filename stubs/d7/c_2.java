// Stand-in under the R8 name d7.c_2: kotlin.text.MatcherMatchResult (package-private in the jar), one match of
// Regex.findAll. It hands the MatchResult members on to the real match and keeps R8's field a, the
// java.util.regex.Matcher standing at that match.
package d7;

import java.util.List;
import java.util.regex.Matcher;

import kotlin.ranges.IntRange;
import kotlin.text.MatchGroupCollection;
import kotlin.text.MatchResult;

public final class c_2 implements MatchResult {
    public final Matcher a;

    private final MatchResult match;

    public c_2(Matcher matcher, MatchResult match) {
        this.a = matcher;
        this.match = match;
    }

    @Override
    public IntRange getRange() {
        return match.getRange();
    }

    @Override
    public String getValue() {
        return match.getValue();
    }

    @Override
    public MatchGroupCollection getGroups() {
        return match.getGroups();
    }

    @Override
    public List getGroupValues() {
        return match.getGroupValues();
    }

    @Override
    public MatchResult.Destructured getDestructured() {
        return match.getDestructured();
    }

    @Override
    public MatchResult next() {
        return match.next();
    }
}
