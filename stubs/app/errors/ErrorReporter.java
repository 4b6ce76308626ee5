// Stand-in under the R8 name app.errors.ErrorReporter: an R8 throw outline whose library origin is not known; it fails
// with IllegalStateException.
package app.errors;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void fail() {
        throw new IllegalStateException();
    }
}
