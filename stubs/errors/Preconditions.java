// Stand-in under the R8 name errors.Preconditions: R8's outline of Kotlin's error(message) (inline-only in
// kotlin-stdlib), which throws IllegalStateException with the message.
package errors;

public final class Preconditions {
    private Preconditions() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
