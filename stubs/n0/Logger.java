// Stand-in under the R8 name n0.Logger: R8's outline of a failed Kotlin check(), which throws IllegalStateException.
package n0;

public final class Logger {
    private Logger() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
