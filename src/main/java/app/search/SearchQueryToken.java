/*
 * Immutable value type for one parsed query token. It has structural equality over all four
 * fields, so equal tokens can be de-duplicated in sets and maps.
 */
package app.search;

/**
 * One token of a parsed search query. value is the token text; isConcept is true for a concept
 * alias hit, whose concept id is conceptId (null for a free word); semanticOnly marks person
 * words, which are searched only in semantic content, visual concepts and person names.
 */
public final class SearchQueryToken {
    public final String value;
    public final boolean isConcept;
    public final String conceptId;
    public final boolean semanticOnly;

    /**
     * value must be non-null, because equals and hashCode call methods on it. conceptId may be
     * null.
     */
    public SearchQueryToken(String value, boolean isConcept, String conceptId, boolean semanticOnly) {
        this.value = value;
        this.isConcept = isConcept;
        this.conceptId = conceptId;
        this.semanticOnly = semanticOnly;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SearchQueryToken)) {
            return false;
        }
        SearchQueryToken token = (SearchQueryToken) obj;
        // conceptId is compared null-safely. Two free words with the same text and flags are
        // equal. A concept hit and a free word with the same text are not, since isConcept
        // differs.
        return this.value.equals(token.value) && this.isConcept == token.isConcept
                && java.util.Objects.equals(this.conceptId, token.conceptId) && this.semanticOnly == token.semanticOnly;
    }

    @Override
    public final int hashCode() {
        // Combines the same four fields as equals, in the same order, with the usual 31
        // multiplier. Equal tokens therefore always hash alike, and a null conceptId contributes
        // 0.
        int hash = (this.value.hashCode() * 31 + Boolean.hashCode(this.isConcept)) * 31;
        return (hash + (this.conceptId == null ? 0 : this.conceptId.hashCode())) * 31 + Boolean.hashCode(this.semanticOnly);
    }

    @Override
    public final String toString() {
        return "SearchQueryToken(value=" + this.value + ", isConcept=" + this.isConcept + ", conceptId=" + this.conceptId + ", semanticOnly=" + this.semanticOnly + ")";
    }
}
