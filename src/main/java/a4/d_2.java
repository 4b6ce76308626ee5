package a4;

/**
 * Disjoint-set forest over the indices 0..n-1 for photo grouping: h holds each index's parent,
 * starting as the index itself, and i holds the union rank of each root, starting at 0.
 * PhotoGrouper runs find (with path halving) and union by rank on these arrays itself.
 */
public final class d_2 {
    public final int[] h;
    public final byte[] i;

    public d_2(int n) {
        int[] parents = new int[n];
        for (int index = 0; index < n; index++) {
            parents[index] = index;
        }
        this.h = parents;
        this.i = new byte[n];
    }
}
