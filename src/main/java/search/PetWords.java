/*
 * A fixed set of dog-confirming label words.
 */
package search;

import java.util.Set;

/**
 * Image-label texts (lowercase, single spaces, as normalizeEvidenceTerm leaves them) that confirm
 * a dog: TextScorer keeps a dog tag only when one of them is among the image's labels.
 */
public final class PetWords {
    /**
     * Set.of gives an immutable set, so it can't be changed at run time.
     */
    public static final Set petWords = Set.of("dog", "puppy", "canine", "pet");

    private PetWords() {
    }
}
