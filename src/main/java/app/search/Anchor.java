/*
 * Four anchor choices; declaration order fixes each constant's ordinal value.
 */
package app.search;

public enum Anchor {
    CENTER,
    GLOBAL,
    START,
    END
}
