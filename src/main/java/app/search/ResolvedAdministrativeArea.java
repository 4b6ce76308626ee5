/*
 * Value record for a resolved administrative area: a numeric level, a code, a name, an English
 * name and a search text. Equality, hashing and text form are built from all five fields.
 */
package app.search;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class ResolvedAdministrativeArea {
    public final int level;
    public final String name;
    public final String code;
    public final String englishName;
    public final String searchText;

    /**
     * Takes code before name, the reverse of the field declaration order, so positional callers
     * must follow this signature.
     */
    public ResolvedAdministrativeArea(final int level, String code, final String name, final String englishName, final String searchText) {
        this.level = level;
        this.code = code;
        this.name = name;
        this.englishName = englishName;
        this.searchText = searchText;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ResolvedAdministrativeArea) {
                ResolvedAdministrativeArea other = (ResolvedAdministrativeArea) o;
                // code, name and englishName are compared null-tolerantly, but searchText is
                // dereferenced, so both equals and hashCode need a non-null searchText on this
                // instance.
                if (level == other.level && Intrinsics.areEqual(code, other.code) && Intrinsics.areEqual(name, other.name) && Intrinsics.areEqual(englishName, other.englishName) && searchText.equals(other.searchText)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the fields in constructor order with multiplier 31, using the same fields that
        // equals compares.
        int result = (((Integer.hashCode(level) * 31 + Objects.hashCode(code)) * 31 + Objects.hashCode(name)) * 31
                + Objects.hashCode(englishName)) * 31;
        return searchText.hashCode() + result;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("ResolvedAdministrativeArea(level=");
        builder.append(level);
        builder.append(", code=");
        builder.append(code);
        builder.append(", name=");
        AppHelpers.appendAll(builder, name, ", englishName=", englishName, ", searchText=");
        return builder.append(searchText).append(")").toString();
    }
}
