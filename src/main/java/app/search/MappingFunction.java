/*
 * One Function1 whose behaviour depends on kind. Kind 0 maps anything to "?", 1 keeps non-empty
 * strings that are not stop words, and 2 turns a map entry into a pair with a normalized key. Kind
 * 3 keeps pairs whose first text is non-empty, 4 takes a pair's first value, 5 takes a regex
 * match's text, and any other kind filters visual matches by score. The QueryParser constructor
 * always fixes kind 2.
 */
package app.search;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;
import kotlin.Pair;

public final class MappingFunction implements Function1 {
    public final int kind;

    public MappingFunction(QueryParser queryParser) {
        this.kind = 2;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return "?";
            case 1:
                String it = (String) obj;
                return Boolean.valueOf(it.length() > 0 && !QueryParser.stopWords.contains(it));
            case 2:
                Map.Entry entry = (Map.Entry) obj;
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                return new Pair(QueryParser.normalizeTerm(key), value);
            case 3:
                Pair pair = (Pair) obj;
                return Boolean.valueOf(((CharSequence) pair.getFirst()).length() > 0);
            case 4:
                Pair pair2 = (Pair) obj;
                return (String) pair2.getFirst();
            case 5:
                MatchResult regexMatch = (MatchResult) obj;
                return regexMatch.getValue();
            default:
                VisualConceptMatch visualConceptMatch = (VisualConceptMatch) obj;
                // Example: a score of 0.18 passes for a "people" match outside
                // personOrDocumentLabels (threshold 0.16) but fails for other groups (0.2); NaN
                // and infinities fail the finiteness test.
                float f = visualConceptMatch.score;
                // Finite score at or above the per-label threshold
                return Boolean.valueOf(Math.abs(f) <= Float.MAX_VALUE && f >= (LabelTaxonomy.personOrDocumentLabels.contains(visualConceptMatch.id) ? 0.22f : visualConceptMatch.group.equals("people") ? 0.16f : 0.2f));
        }
    }

    public MappingFunction(int i) {
        this.kind = i;
    }
}
