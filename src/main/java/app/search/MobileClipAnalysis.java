/*
 * Value holding a concept list and an embeddings list, compared, hashed and printed by both.
 */
package app.search;

import java.util.List;

public final class MobileClipAnalysis {
    public final List concepts;
    /**
     * Typed as Object even though the constructor takes a List, so readers must cast before using
     * list methods.
     */
    public final Object embeddings;

    public MobileClipAnalysis(List list, List list2) {
        this.concepts = list;
        this.embeddings = list2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MobileClipAnalysis)) {
            return false;
        }
        MobileClipAnalysis mobileClipAnalysis = (MobileClipAnalysis) obj;
        return this.concepts.equals(mobileClipAnalysis.concepts) && this.embeddings.equals(mobileClipAnalysis.embeddings);
    }

    @Override
    public final int hashCode() {
        // Equals 31·hash(concepts) + hash(embeddings).
        return this.embeddings.hashCode() + (this.concepts.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "MobileClipAnalysis(concepts=" + this.concepts + ", embeddings=" + this.embeddings + ")";
    }
}
