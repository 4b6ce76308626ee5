/*
 * Immutable value pairing a semantic content string with a list of visual concepts, compared by
 * value.
 */
package app.search;

import java.util.ArrayList;

public final class VisualSearchEvidence {
    public final ArrayList visualConcepts;
    public final String semanticContent;

    public VisualSearchEvidence(String semanticContent, ArrayList visualConcepts) {
        this.semanticContent = semanticContent;
        this.visualConcepts = visualConcepts;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VisualSearchEvidence)) return false;
        VisualSearchEvidence otherEvidence = (VisualSearchEvidence) other;
        // Equal only when both the text and the concept list are equal; the list comparison
        // depends on the list's own element equality.
        if (!this.semanticContent.equals(otherEvidence.semanticContent) || !this.visualConcepts.equals(otherEvidence.visualConcepts)) return false;
        return true;
    }

    public final int hashCode() {
        // Combines the hashes as 31 × text hash + list hash, consistent with equals.
        return (31 * this.semanticContent.hashCode()) + this.visualConcepts.hashCode();
    }

    public final String toString() {
        return "VisualSearchEvidence(semanticContent=" + this.semanticContent + ", visualConcepts=" + this.visualConcepts + ")";
    }
}
