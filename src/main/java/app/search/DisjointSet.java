/*
 * Holds only the two arrays of the forest, set up so every index is its own root with rank 0. No
 * method here changes them, and an n of 0 gives empty arrays.
 */
package app.search;

/**
 * Disjoint-set forest over the indices 0..n-1 for photo grouping: parents holds each index's parent,
 * starting as the index itself, and ranks holds the union rank of each root, starting at 0.
 * PhotoGrouper runs find (with path halving) and union by rank on these arrays itself.
 */
public final class DisjointSet {
    public final int[] parents;
    public final byte[] ranks;

    public DisjointSet(int n) {
        int[] parents = new int[n];
        for (int index = 0; index < n; index++) {
            parents[index] = index;
        }
        this.parents = parents;
        this.ranks = new byte[n];
    }
}
