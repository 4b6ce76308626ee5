/*
 * A mutable pair of a group name and a path-keyed map, compared, hashed and printed by both
 * fields.
 */
package app.search;

import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class GroupRows {
    public String name;
    /**
     * LinkedHashMap keeps insertion order, which toString shows; equality ignores order, since map
     * equality compares entries.
     */
    public final LinkedHashMap membersByPath;

    public GroupRows() {
        LinkedHashMap linkedHashMap0 = new LinkedHashMap<>();
        // Starting at an empty string lets a fresh instance be hashed without a null name.
        this.name = "";
        this.membersByPath = linkedHashMap0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GroupRows)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, ((GroupRows) obj).name)) {
            return false;
        }
        return Intrinsics.areEqual(this.membersByPath, ((GroupRows) obj).membersByPath);
    }

    @Override
    public final int hashCode() {
        return this.membersByPath.hashCode() + this.name.hashCode() * 0x1F;
    }

    @Override
    public final String toString() {
        return "GroupRows(name=" + this.name + ", membersByPath=" + this.membersByPath + ")";
    }
}
