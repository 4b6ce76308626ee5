/*
 * An immutable value holding four fields that are set once by the constructor.
 */
package app.search;

/**
 * The persisted index versions (VisualIndexStore.readState): the last attempted and completed
 * versions, whether a refresh is pending (null when never written) and the last completion time.
 */
public final class PersistedIndexVersionState {
    public final int attemptedVersion;
    public final int completedVersion;
    /**
     * Because refreshPending is boxed, code reading it must check for null before unboxing, since
     * null is kept apart from false.
     */
    public final Boolean refreshPending;
    /**
     * A long timestamp whose unit is set by whatever code writes it.
     */
    public final long completedAt;

    public PersistedIndexVersionState(int attemptedVersion, int completedVersion, Boolean refreshPending, long completedAt) {
        this.attemptedVersion = attemptedVersion;
        this.completedVersion = completedVersion;
        this.refreshPending = refreshPending;
        this.completedAt = completedAt;
    }
}
