/*
 * Immutable value describing one candidate scan directory: its path, display name, storage name
 * and two flags. Equality and hashing use all five fields.
 */
package app.search;

import java.util.Objects;

/**
 * A directory entry offered for scanning. [included] is false when the path is excluded,
 * [readable] tells whether the directory can be read.
 */
public final class ScanDirectoryScope {
    /**
     * SearchMapper sets included by looking up this exact path string in the excluded-path set. A
     * path spelled differently, for example with a trailing slash, would not match.
     */
    public final String path;
    public final String name;
    public final String storageName;
    public final boolean included;
    public final boolean readable;

    public ScanDirectoryScope(String path, String name, String storageName, boolean included, boolean readable) {
        this.path = path;
        this.name = name;
        this.storageName = storageName;
        this.included = included;
        this.readable = readable;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ScanDirectoryScope) {
                ScanDirectoryScope scope = (ScanDirectoryScope) other;
                if (path.equals(scope.path) && name.equals(scope.name) && storageName.equals(scope.storageName)
                        && included == scope.included && readable == scope.readable) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds left to right with multiplier 31: ((path*31 + name)*31 + storageName)*31, then
        // included, then readable. Boolean.hashCode gives 1231 for true and 1237 for false, so
        // flipping either flag changes the hash.
        int hash = ((path.hashCode() * 31 + Objects.hashCode(name)) * 31 + Objects.hashCode(storageName)) * 31;
        int result = (Boolean.hashCode(included) + hash) * 31;
        return Boolean.hashCode(readable) + result;
    }

    @Override
    public final String toString() {
        // Produces text such as ScanDirectoryScope(path=/storage/emulated/0/DCIM, name=DCIM,
        // storageName=..., included=true, readable=true).
        return new StringBuilder("ScanDirectoryScope(path=").append(path).append(", name=").append(name).append(", storageName=").append(storageName)
                .append(", included=").append(included).append(", readable=").append(readable).append(")").toString();
    }
}
