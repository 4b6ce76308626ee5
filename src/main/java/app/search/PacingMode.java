/*
 * Three pacing levels; declaration order gives the ordinals NORMAL 0, SLOW 1, PAUSE 2.
 */
package app.search;

public enum PacingMode {
    NORMAL,
    SLOW,
    PAUSE
}
