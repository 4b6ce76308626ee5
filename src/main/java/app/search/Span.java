/*
 * Immutable record of a matched text range, from start up to the exclusive end, with its text and
 * concept id, compared and hashed by value.
 */
package app.search;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class Span {
    public final int endExclusive;
    public final String conceptId;
    public final int start;
    public final String value;

    /**
     * Parameters come as start, end, value, conceptId. Value and conceptId may be null, since
     * equality and hashing both accept nulls.
     */
    public Span(int start, int endExclusive, String value, String conceptId) {
        this.conceptId = conceptId;
        this.start = start;
        this.endExclusive = endExclusive;
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Span) {
                Span span = (Span) obj;
                if (this.start == span.start && this.endExclusive == span.endExclusive && Intrinsics.areEqual(this.value, span.value) && Intrinsics.areEqual(this.conceptId, span.conceptId)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds start, end and value with multiplier 31, then adds a fixed term for the constant
        // flag that toString prints, then the concept id, with null counted as 0.
        int h = ((Integer.hashCode(this.start) * 31 + Integer.hashCode(this.endExclusive)) * 31 + Objects.hashCode(this.value)) * 31;
        // A span is always a concept.
        int i3 = (Boolean.hashCode(true) + h) * 31;
        String str = this.conceptId;
        return i3 + (str == null ? 0 : str.hashCode());
    }

    @Override
    public final String toString() {
        return "Span(start=" + this.start + ", endExclusive=" + this.endExclusive + ", value=" + this.value + ", isConcept=true, conceptId=" + this.conceptId + ")";
    }
}
