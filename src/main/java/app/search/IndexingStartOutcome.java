/*
 * Immutable result of a request to start indexing: whether it started, whether indexing is
 * running, and an optional error message, with value equality and a text form.
 */
package app.search;

import kotlin.jvm.internal.Intrinsics;

public final class IndexingStartOutcome {
    public final boolean started;
    public final boolean running;
    public final String error;

    /**
     * Arguments come in the order error, started, running, which differs from the field order;
     * swapping the two booleans at a call site still compiles.
     */
    public IndexingStartOutcome(String error, boolean started, boolean running) {
        this.started = started;
        this.running = running;
        this.error = error;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IndexingStartOutcome)) {
            return false;
        }
        IndexingStartOutcome indexingStartOutcome = (IndexingStartOutcome) other;
        return this.started == indexingStartOutcome.started && this.running == indexingStartOutcome.running && Intrinsics.areEqual(this.error, indexingStartOutcome.error);
    }

    @Override
    public final int hashCode() {
        // The error may be null: it then adds 0 to the hash, and equality goes through
        // Intrinsics.areEqual, which accepts null.
        int hash = ((Boolean.hashCode(this.started) * 31) + Boolean.hashCode(this.running)) * 31;
        String message = this.error;
        return hash + (message == null ? 0 : message.hashCode());
    }

    @Override
    public final String toString() {
        boolean isStarted = this.started;
        boolean isRunning = this.running;
        String message = this.error;
        StringBuilder builder = new StringBuilder("IndexingStartOutcome(started=");
        builder.append(isStarted);
        builder.append(", running=");
        builder.append(isRunning);
        builder.append(", error=");
        return builder.append(message).append(")").toString();
    }
}
