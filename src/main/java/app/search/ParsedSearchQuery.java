/*
 * Immutable value holding a query's tokens, an inferred filter and a location-only flag, with
 * equality, hashing and text form over all three fields.
 */
package app.search;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ParsedSearchQuery {
    public final String inferredFilter;
    public final boolean locationOnly;
    public final List tokens;

    /**
     * Arguments arrive as filter, tokens, flag, which differs from the field order. Tokens must be
     * non-null because equals and hashCode call methods on them, while the filter may be null.
     */
    public ParsedSearchQuery(String str, List list, boolean z) {
        this.tokens = list;
        this.inferredFilter = str;
        this.locationOnly = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ParsedSearchQuery) {
                ParsedSearchQuery parsedSearchQuery = (ParsedSearchQuery) obj;
                if (this.tokens.equals(parsedSearchQuery.tokens) && Intrinsics.areEqual(this.inferredFilter, parsedSearchQuery.inferredFilter) && this.locationOnly == parsedSearchQuery.locationOnly) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds tokens, filter and flag in that order with multiplier 31, counting a null filter
        // as 0, so equal queries hash equally.
        int hashCode = this.tokens.hashCode() * 31;
        String str = this.inferredFilter;
        int hashCode2 = (hashCode + (str == null ? 0 : str.hashCode())) * 31;
        return Boolean.hashCode(this.locationOnly) + hashCode2;
    }

    @Override
    public final String toString() {
        return "ParsedSearchQuery(tokens=" + this.tokens + ", inferredFilter=" + this.inferredFilter + ", locationOnly=" + this.locationOnly + ")";
    }
}
