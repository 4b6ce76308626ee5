/*
 * Comparator whose mode, fixed at construction, picks both the element type and the key: Spans by
 * start ascending, Pairs by the length of their first String descending, Strings by length
 * descending, or VisualConceptMatch entries by score descending.
 */
package app.search;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class SortComparator implements Comparator {

    // Selects which ordering compare applies.
    public final int mode;

    /**
     * Values other than 0–6 fall through to the score ordering, and elements of the wrong type for
     * the mode throw ClassCastException.
     */
    public SortComparator(int i) {
        this.mode = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        Object top = a;
        Object bot = b;

        // Only case 0 passes a before b; every other mode passes b first, so it orders opposite to
        // compareValues. Modes 2–5 are identical, as are 1 and 6, and 7, 8 and default.
        switch (this.mode) {
            case 0:
                return ComparisonsKt.compareValues(((Span) top).start, ((Span) bot).start);
            case 1:
                // Example: with a first string of length 3 and b of length 5, compareValues(5, 3)
                // is positive, so the longer b sorts first.
                return ComparisonsKt.compareValues(((String) ((Pair) bot).getFirst()).length(), ((String) ((Pair) top).getFirst()).length());
            case 2:
                return ComparisonsKt.compareValues(((String) bot).length(), ((String) top).length());
            case 3:
                return ComparisonsKt.compareValues(((String) bot).length(), ((String) top).length());
            case 4:
                return ComparisonsKt.compareValues(((String) bot).length(), ((String) top).length());
            case 5:
                return ComparisonsKt.compareValues(((String) bot).length(), ((String) top).length());
            case 6:
                return ComparisonsKt.compareValues(((String) ((Pair) bot).getFirst()).length(), ((String) ((Pair) top).getFirst()).length());
            case 7:
                // The higher score sorts first.
                return ComparisonsKt.compareValues(((VisualConceptMatch) bot).score, ((VisualConceptMatch) top).score);
            case 8:
                return ComparisonsKt.compareValues(((VisualConceptMatch) bot).score, ((VisualConceptMatch) top).score);
            default:
                return ComparisonsKt.compareValues(((VisualConceptMatch) bot).score, ((VisualConceptMatch) top).score);
        }
    }
}
