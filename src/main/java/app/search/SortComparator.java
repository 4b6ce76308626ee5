package app.search;

import com.google.android.gms.internal.mlkit_vision_internal_vkp.ld;

import kotlin.Pair;

import java.util.Comparator;

/**
 * Mode picks what is compared, and each cast expects every element in one sort to be of that
 * mode's type. Mixing types throws ClassCastException.
 */
public final class SortComparator implements Comparator {

    // Selects which ordering compare applies.
    public final int mode;

    public SortComparator(int i) {
        this.mode = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        Object top = a;
        Object bot = b;

        // Only case 0 passes a before b; every other mode passes b first, so it orders opposite to
        // ld.a. Modes 2–5 are identical, as are 1 and 6, and 7, 8 and default.
        switch (this.mode) {
            case 0:
                return ld.a(((Span) top).start, ((Span) bot).start);
            case 1:
                return ld.a(((String) ((Pair) bot).getFirst()).length(), ((String) ((Pair) top).getFirst()).length());
            case 2:
                return ld.a(((String) bot).length(), ((String) top).length());
            case 3:
                return ld.a(((String) bot).length(), ((String) top).length());
            case 4:
                return ld.a(((String) bot).length(), ((String) top).length());
            case 5:
                return ld.a(((String) bot).length(), ((String) top).length());
            case 6:
                return ld.a(((String) ((Pair) bot).getFirst()).length(), ((String) ((Pair) top).getFirst()).length());
            case 7:
                return ld.a(((VisualConceptMatch) bot).score, ((VisualConceptMatch) top).score);
            case 8:
                return ld.a(((VisualConceptMatch) bot).score, ((VisualConceptMatch) top).score);
            default:
                return ld.a(((VisualConceptMatch) bot).score, ((VisualConceptMatch) top).score);
        }
    }
}
