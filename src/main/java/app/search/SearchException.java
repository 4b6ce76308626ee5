/*
 * Unchecked exception that carries a string code beside its message; the two-argument constructor
 * passes a null cause.
 */
package app.search;

public final class SearchException extends RuntimeException {

    public final String code;

    public SearchException(String code, String message) {
        super(message, null);
        this.code = code;
    }

    public SearchException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
