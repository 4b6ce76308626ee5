/*
 * Immutable ranking entry that pairs an image path with its score and a flag for rejection because
 * of closed eyes, with value equality, hashing and a text form.
 */
package app.search;

public final class RankedBestShot {
    public final String path;
    public final double score;
    public final boolean rejectedForClosedEyes;

    public RankedBestShot(String path, double score, boolean rejectedForClosedEyes) {
        this.path = path;
        this.score = score;
        this.rejectedForClosedEyes = rejectedForClosedEyes;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RankedBestShot)) {
            return false;
        }
        RankedBestShot rankedBestShot = (RankedBestShot) other;
        // path must be non-null here; Double.compare treats NaN scores as equal to each other and
        // separates 0.0 from -0.0.
        return this.path.equals(rankedBestShot.path) && Double.compare(this.score, rankedBestShot.score) == 0 && this.rejectedForClosedEyes == rankedBestShot.rejectedForClosedEyes;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.rejectedForClosedEyes) + (this.path.hashCode() * 31 + Double.hashCode(this.score)) * 31;
    }

    @Override
    public final String toString() {
        String shotPath = this.path;
        double shotScore = this.score;
        boolean rejected = this.rejectedForClosedEyes;
        StringBuilder builder = new StringBuilder("RankedBestShot(path=");
        builder.append(shotPath);
        builder.append(", score=");
        builder.append(shotScore);
        builder.append(", rejectedForClosedEyes=");
        builder.append(rejected);
        builder.append(")");
        return builder.toString();
    }
}
