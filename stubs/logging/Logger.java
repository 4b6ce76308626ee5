// Stand-in under the R8 name logging.Logger: R8's outlines of Kotlin's error(message) and of a failed
// check { message }, both of which throw IllegalStateException; warn is the Flutter engine's not-supported check,
// which throws IllegalStateException too.
package logging;

public final class Logger {
    private Logger() {
    }

    public static void error(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void warn(String message) {
        throw new IllegalStateException(message);
    }
}
