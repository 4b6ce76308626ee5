/*
 * Unchecked exception that adds no message or fields to RuntimeException.
 */
package app.search;

final public class QueryException extends RuntimeException {
}
