/*
 * Immutable result of resolving a delete request for a path: an optional media URI and two flags,
 * with value equality over all four fields.
 */
package app.search;

import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

public final class DeleteResolution {

    public final String path;

    public final Uri mediaUri;

    public final boolean permanentlyDeleted;

    public final boolean requiresPermanentConfirmation;

    // A set bit in mask selects the default: a null URI for 2, false for the flags 4 and 8; otherwise the flags are true.
    public DeleteResolution(String path, Uri uri, int mask) {
        // Example: mask 6 clears the URI and sets permanentlyDeleted false, while
        // requiresPermanentConfirmation stays true; mask 0 keeps the given URI and both flags
        // true.
        uri = (mask & 2) != 0 ? null : uri;
        boolean deleted = (mask & 4) == 0;
        boolean needsConfirmation = (mask & 8) == 0;
        this.path = path;
        this.mediaUri = uri;
        this.permanentlyDeleted = deleted;
        this.requiresPermanentConfirmation = needsConfirmation;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof DeleteResolution) {
                DeleteResolution deleteResolution = (DeleteResolution) other;
                // path is compared with equals and so must be non-null, while mediaUri goes
                // through areEqual, which treats two nulls as equal.
                if (this.path.equals(deleteResolution.path) && Intrinsics.areEqual(this.mediaUri, deleteResolution.mediaUri) && this.permanentlyDeleted == deleteResolution.permanentlyDeleted && this.requiresPermanentConfirmation == deleteResolution.requiresPermanentConfirmation) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Folds path, then the URI (0 when null), then the two flags with multiplier 31, so
        // objects equal under equals hash the same.
        int hash = this.path.hashCode() * 31;
        Uri uri = this.mediaUri;
        return Boolean.hashCode(this.requiresPermanentConfirmation) + ((Boolean.hashCode(this.permanentlyDeleted) + ((hash + (uri == null ? 0 : uri.hashCode())) * 31)) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "IndexedDeleteResolution(path=" + this.path + ", mediaUri=" + this.mediaUri + ", permanentlyDeleted=" + this.permanentlyDeleted + ", requiresPermanentConfirmation=" + this.requiresPermanentConfirmation + ")";
    }
}
