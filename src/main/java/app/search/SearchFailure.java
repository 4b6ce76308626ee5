/*
 * Value object pairing an error code with a message; equality and hashing use exactly these two
 * fields, so equal failures share a hash.
 */
package app.search;

public final class SearchFailure {
    public final String code;
    public final String message;

    public SearchFailure(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof SearchFailure) {
                SearchFailure searchFailure = (SearchFailure) other;
                if (this.code.equals(searchFailure.code) && this.message.equals(searchFailure.message)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Example: code hash 2 and message hash 5 give 5 + 2 × 31 = 67.
        return this.message.hashCode() + (this.code.hashCode() * 31);
    }

    public final String toString() {
        return "SearchFailure(code=" + this.code + ", message=" + this.message + ")";
    }
}
