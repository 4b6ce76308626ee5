// Stand-in under the R8 name app.logging.Logger: the final throw of D8's AutoCloseable close-resource backport, for a
// resource of no type it knows how to close.
package app.logging;

public final class Logger {
    private Logger() {
    }

    public static void reportUnsupported() {
        throw new UnsupportedOperationException();
    }
}
