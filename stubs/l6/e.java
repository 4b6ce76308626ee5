// Stand-in under the R8 name l6.e: kotlin.Result.Failure, the box runCatching puts a thrown exception in. The code
// builds it and tests for it with instanceof in the same method, so the value never leaves Java.
package l6;

public final class e {
    public final Throwable exception;

    public e(Throwable exception) {
        this.exception = exception;
    }
}
