// Stand-in under the R8 name app.error.ErrorReporter: R8's outline of the NoSuchElementException that Kotlin's first()
// and maxOf() throw on an empty collection.
package app.error;

import java.util.NoSuchElementException;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void noSuchElement() {
        throw new NoSuchElementException();
    }
}
