/*
 * Declares four fixed group kinds, compared by identity and ordinal.
 */
package app.search;

public enum GroupType {
    EXACT,
    NEAR_DUPLICATE,
    BURST,
    SAME_SCENE
}
