/*
 * Immutable value for a piece of preview text, holding its character count, a total character
 * count and a content-source label, compared and hashed field by field.
 */
package app.search;

public final class IndexedPreviewTextChunk {
    public final int characterCount;
    public final String contentSource;
    public final String text;
    public final int totalChars;

    /**
     * The parameter order (characterCount, totalChars, text, contentSource) differs from the order
     * equals and toString use. The two ints sit next to each other, so swapping them still
     * compiles.
     */
    public IndexedPreviewTextChunk(int characterCount, int totalChars, String text, String contentSource) {
        this.text = text;
        this.characterCount = characterCount;
        this.totalChars = totalChars;
        this.contentSource = contentSource;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof IndexedPreviewTextChunk)) return false;

        IndexedPreviewTextChunk that = (IndexedPreviewTextChunk) other;

        return this.text.equals(that.text)
                && this.characterCount == that.characterCount
                && this.totalChars == that.totalChars
                && this.contentSource.equals(that.contentSource);
    }

    @Override
    public final int hashCode() {
        // Folds text, characterCount, totalChars and contentSource with multiplier 31, the same
        // fields equals compares, so equal chunks hash equally.
        int result = this.text.hashCode();
        result = result * 31 + this.characterCount;
        result = result * 31 + this.totalChars;
        result = result * 31 + this.contentSource.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "IndexedPreviewTextChunk(text=" + this.text +
                ", characterCount=" + this.characterCount +
                ", totalChars=" + this.totalChars +
                ", contentSource=" + this.contentSource + ")";
    }
}
