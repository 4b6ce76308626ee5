/*
 * Immutable value for one matched visual concept: an id, a group, an alias list and a float score.
 * It uses value-based equality, and its copy helper keeps id and group while replacing aliases and
 * score unless the mask says to keep them.
 */
package app.search;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

/**
 * A matched concept. FrameTagCollector keeps one match per id, the one with the highest score.
 */
public final class VisualConceptMatch {
    public final String id;
    public final String group;
    public final List aliases;
    public final float score;

    public VisualConceptMatch(String id, String group, List aliases, float score) {
        this.id = id;
        this.group = group;
        this.aliases = aliases;
        this.score = score;
    }

    // Bit 4 of the mask keeps the current aliases, bit 8 keeps the current score
    public static VisualConceptMatch copy(VisualConceptMatch match, List aliases, float score, int mask) {
        String id = match.id;
        String group = match.group;
        // With mask 4 and score 0.9, the copy keeps the old aliases and takes 0.9. Mask 12 yields
        // a copy equal to the original, and mask 0 replaces both values. Other bits are ignored.
        if ((mask & 4) != 0) {
            aliases = match.aliases;
        }
        float newScore = (mask & 8) != 0 ? match.score : score;
        return new VisualConceptMatch(id, group, aliases, newScore);
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof VisualConceptMatch) {
                VisualConceptMatch match = (VisualConceptMatch) other;
                // Aliases are compared with Intrinsics.areEqual, which treats two nulls as equal.
                // The score is compared with Float.compare, so NaN equals NaN but 0.0f differs
                // from -0.0f.
                if (id.equals(match.id) && group.equals(match.group) && Intrinsics.areEqual(aliases, match.aliases)
                        && Float.compare(score, match.score) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds with multiplier 31 in field order: ((id*31 + group)*31 + aliases)*31 +
        // hash(score). Float.hashCode agrees with the Float.compare used in equals.
        int hash = (id.hashCode() * 31 + Objects.hashCode(group)) * 31;
        int result = (aliases.hashCode() + hash) * 31;
        return Float.hashCode(score) + result;
    }

    @Override
    public final String toString() {
        return new StringBuilder("VisualConceptMatch(id=").append(id).append(", group=").append(group).append(", aliases=").append(aliases)
                .append(", score=").append(score).append(")").toString();
    }
}
