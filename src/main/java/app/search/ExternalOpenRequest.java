/*
 * Immutable value pairing a content Uri with a MIME type and a display name, compared and hashed
 * on all three fields, with a readable string form.
 */
package app.search;

import android.net.Uri;

import java.util.Objects;

public final class ExternalOpenRequest {
    public final String displayName;
    public final String mimeType;
    public final Uri uri;

    public ExternalOpenRequest(Uri uri, String mimeType, String displayName) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.displayName = displayName;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ExternalOpenRequest)) {
            return false;
        }
        ExternalOpenRequest externalOpenRequest = (ExternalOpenRequest)object;
        if (!this.uri.equals(externalOpenRequest.uri)) {
            return false;
        }
        if (!this.mimeType.equals(externalOpenRequest.mimeType)) {
            return false;
        }
        return this.displayName.equals(externalOpenRequest.displayName);
    }

    @Override
    public final int hashCode() {
        // Equivalent to ((uri * 31) + mimeType) * 31 + displayName, the same field order that
        // equals checks; a null mimeType hashes as 0.
        return this.displayName.hashCode() + (this.uri.hashCode() * 31 + Objects.hashCode(this.mimeType)) * 31;
    }

    @Override
    public final String toString() {
        return "ExternalOpenRequest(uri=" + this.uri + ", mimeType=" + this.mimeType + ", displayName=" + this.displayName + ")";
    }
}
