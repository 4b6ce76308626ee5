/*
 * Immutable value describing one layer: an asset name, an integer level, three key lists (code,
 * local name, English name) and an alias map. Equality, hashing and printing cover all six fields,
 * so it works as a map key or set member as long as its lists and map are not changed afterwards.
 */
package app.search;

import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class LayerConfiguration {
    public final String asset;
    public final List codeKeys;
    public final List englishNameKeys;
    public final Map aliases;
    public final int level;
    public final List localNameKeys;

    /**
     * Lists and map are stored as given, not copied, so later changes made by the caller show
     * through this object.
     */
    public LayerConfiguration(String asset, int level, List codeKeys, List localNameKeys, List englishNameKeys, Map aliases) {
        this.asset = asset;
        this.level = level;
        this.codeKeys = codeKeys;
        this.localNameKeys = localNameKeys;
        this.englishNameKeys = englishNameKeys;
        this.aliases = aliases;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof LayerConfiguration)) {
                return false;
            }
            LayerConfiguration layerConfiguration = (LayerConfiguration) obj;
            // Intrinsics.areEqual is used field by field, so two configurations are equal only if
            // asset, level and all keys and aliases match.
            if (!Intrinsics.areEqual(this.asset, layerConfiguration.asset) || this.level != layerConfiguration.level || !Intrinsics.areEqual(this.codeKeys, layerConfiguration.codeKeys) || !Intrinsics.areEqual(this.localNameKeys, layerConfiguration.localNameKeys) || !Intrinsics.areEqual(this.englishNameKeys, layerConfiguration.englishNameKeys) || !Intrinsics.areEqual(this.aliases, layerConfiguration.aliases)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Unlike equals, which uses the null-tolerant Intrinsics.areEqual, this calls hashCode on
        // every reference field, so it needs all of them non-null.
        return (((((this.asset.hashCode() * 31 + Integer.hashCode(this.level)) * 31 + this.codeKeys.hashCode()) * 31 + this.localNameKeys.hashCode()) * 31 + this.englishNameKeys.hashCode()) * 31) + this.aliases.hashCode();
    }

    @Override
    public final String toString() {
        return "LayerConfiguration(asset=" + this.asset + ", level=" + this.level + ", codeKeys=" + this.codeKeys + ", localNameKeys=" + this.localNameKeys + ", englishNameKeys=" + this.englishNameKeys + ", aliases=" + this.aliases + ')';
    }
}
