/*
 * Holds a country code, a resolved Place and a polygon list as public final fields, and compares,
 * hashes and prints instances by all three.
 */
package app.search;

import java.util.List;

public final class CountryBoundary {
    public final String countryCode;
    public final Place resolved;
    public final List polygons;

    public CountryBoundary(String countryCode, Place resolved, List polygons) {
        this.countryCode = countryCode;
        this.resolved = resolved;
        this.polygons = polygons;
    }

    @Override
    public final boolean equals(Object obj) {
        // Identity returns true at once; otherwise only another CountryBoundary whose three fields
        // are all equal matches. A null field in this instance throws NullPointerException,
        // because its equals is called directly.
        if (this != obj) {
            if (obj instanceof CountryBoundary) {
                CountryBoundary countryBoundary = (CountryBoundary) obj;
                if (!this.countryCode.equals(countryBoundary.countryCode) || !this.resolved.equals(countryBoundary.resolved) || !this.polygons.equals(countryBoundary.polygons)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Computes (countryCode * 31 + resolved) * 31 + polygons, so it agrees with equals, which
        // uses the same three fields.
        return this.polygons.hashCode() + ((this.resolved.hashCode() + (this.countryCode.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "CountryBoundary(countryCode=" + this.countryCode + ", resolved=" + this.resolved + ", polygons=" + this.polygons + ")";
    }
}
