/*
 * Immutable value pairing a boundary code with its resolved area and a polygon list. Equality,
 * hash and text form are all built from these three fields, in that order.
 */
package app.search;

import java.util.List;

public final class AdministrativeBoundary {
    public final String code;
    public final ResolvedAdministrativeArea resolved;
    public final List polygons;

    public AdministrativeBoundary(String str, ResolvedAdministrativeArea resolvedAdministrativeArea, List list) {
        this.code = str;
        this.resolved = resolvedAdministrativeArea;
        this.polygons = list;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AdministrativeBoundary)) {
            return false;
        }
        AdministrativeBoundary administrativeBoundary = (AdministrativeBoundary) obj;
        // Fields are compared with equals, so polygon lists match by element content and order
        // rather than by identity.
        return this.code.equals(administrativeBoundary.code) && this.resolved.equals(administrativeBoundary.resolved) && this.polygons.equals(administrativeBoundary.polygons);
    }

    @Override
    public final int hashCode() {
        // Expands to 961·hash(code) + 31·hash(resolved) + hash(polygons) in wrapping int
        // arithmetic, following the field order equals checks.
        return this.polygons.hashCode() + ((this.resolved.hashCode() + (this.code.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "AdministrativeBoundary(code=" + this.code + ", resolved=" + this.resolved + ", polygons=" + this.polygons + ")";
    }
}
