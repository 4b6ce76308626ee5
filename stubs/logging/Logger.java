// Stand-in under the R8 name logging.Logger: R8's outline of Kotlin's error(message), which throws
// IllegalStateException.
package logging;

public final class Logger {
    private Logger() {
    }

    public static void error(String message) {
        throw new IllegalStateException(message);
    }
}
