/*
 * Three-way classification of a subject as human, non-human or unknown.
 */
package app.search;

public enum SubjectKind {
    HUMAN,
    NON_HUMAN,
    UNKNOWN
}
