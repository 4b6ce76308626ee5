/*
 * Immutable result holding two boolean judgements and a card side, with value equality over all
 * three.
 */
package app.search;

public final class IdentityCardAssessment {
    public final boolean supportsVisualCandidate;
    public final boolean stronglyConfirmed;
    public final CardSide side;

    public IdentityCardAssessment(boolean z, boolean z2, CardSide cardSide) {
        this.supportsVisualCandidate = z;
        this.stronglyConfirmed = z2;
        this.side = cardSide;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IdentityCardAssessment)) {
            return false;
        }
        IdentityCardAssessment identityCardAssessment = (IdentityCardAssessment) obj;
        // The side is compared with ==, so two assessments are equal only when they refer to the
        // same CardSide instance.
        return this.supportsVisualCandidate == identityCardAssessment.supportsVisualCandidate && this.stronglyConfirmed == identityCardAssessment.stronglyConfirmed && this.side == identityCardAssessment.side;
    }

    @Override
    public final int hashCode() {
        // Expands to 961·hash(supportsVisualCandidate) + 31·hash(stronglyConfirmed) + hash(side);
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        return this.side.hashCode() + ((Boolean.hashCode(this.stronglyConfirmed) + (Boolean.hashCode(this.supportsVisualCandidate) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "IdentityCardAssessment(supportsVisualCandidate=" + this.supportsVisualCandidate + ", stronglyConfirmed=" + this.stronglyConfirmed + ", side=" + this.side + ")";
    }
}
