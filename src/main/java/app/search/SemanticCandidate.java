/*
 * Immutable pairing of a file path with a float relevance score, compared and hashed on both
 * fields.
 */
package app.search;

public final class SemanticCandidate {
    public final float score;
    public final String path;

    public SemanticCandidate(String path, float score) {
        this.path = path;
        this.score = score;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof SemanticCandidate)) {
            return false;
        }
        SemanticCandidate semanticCandidate = (SemanticCandidate)object;
        if (!this.path.equals(semanticCandidate.path)) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0.
        // Float.hashCode below makes the same distinctions, so hashing stays consistent with
        // equals.
        return Float.compare(this.score, semanticCandidate.score) == 0;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.score) + this.path.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "SemanticCandidate(path=" + this.path + ", score=" + this.score + ")";
    }
}
