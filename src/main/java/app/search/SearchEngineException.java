/*
 * Unchecked exception carrying a message together with the underlying cause.
 */
package app.search;

public final class SearchEngineException extends RuntimeException {
    public SearchEngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
