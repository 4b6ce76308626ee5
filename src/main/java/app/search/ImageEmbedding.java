/*
 * Immutable pairing of a view index with an embedding vector. Equality and hashing use the array
 * contents through Arrays.equals and Arrays.hashCode, not identity. The array is stored as passed,
 * so changing it later changes both the hash and the equality result.
 */
package app.search;

import java.util.Arrays;

public final class ImageEmbedding {
    public final int viewIndex;
    public final float[] vector;

    public ImageEmbedding(int viewIndex, float[] vector) {
        this.viewIndex = viewIndex;
        this.vector = vector;
    }

    @Override
    public String toString() {
        return "ImageEmbedding(viewIndex=" + viewIndex +
            ", vector=" + Arrays.toString(vector) + ")";
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(viewIndex);
        result = 31 * result + Arrays.hashCode(vector);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ImageEmbedding)) return false;
        ImageEmbedding that = (ImageEmbedding) other;
        if (viewIndex != that.viewIndex) return false;
        return Arrays.equals(vector, that.vector);
    }
}
