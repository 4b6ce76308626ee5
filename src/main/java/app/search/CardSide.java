/*
 * Names the side of a card: front, back or unknown.
 */
package app.search;

public enum CardSide {
    FRONT,
    BACK,
    UNKNOWN;

    private CardSide() {
    }
}
