// Stand-in under the R8 name core.FailedResult: kotlin.Result.Failure, the failed outcome of runCatching, holding the
// exception.
package core;

public final class FailedResult {
    public final Throwable exception;

    public FailedResult(Throwable exception) {
        this.exception = exception;
    }
}
