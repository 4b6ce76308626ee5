/*
 * Records that a visual concept was matched through an alias, with a score, as a value compared
 * and hashed over all three fields.
 */
package app.search;

import java.util.Objects;

public final class VisualAliasEvidence {
  public final String conceptId;
  public final String alias;
  public final float score;

  public VisualAliasEvidence(String conceptId, String alias, float score) {
    this.conceptId = conceptId;
    this.alias = alias;
    this.score = score;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof VisualAliasEvidence))
      return false;
    VisualAliasEvidence score2 = (VisualAliasEvidence) other;
    // conceptId and alias are dereferenced, so a null one throws here, while hashCode tolerates a
    // null alias; Float.compare treats NaN as equal to itself.
    return conceptId.equals(score2.conceptId) && alias.equals(score2.alias) && Float.compare(score, score2.score) == 0;
  }

  @Override
  public final int hashCode() {
    // The score's hash is added to 31 times the combined hash of conceptId and alias.
    return Float.hashCode(score)
        + (conceptId.hashCode() * 31 + Objects.hashCode(alias)) * 31;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder("VisualAliasEvidence(conceptId=");
    sb.append(conceptId);
    sb.append(", alias=");
    sb.append(alias);
    sb.append(", score=");
    sb.append(score);
    sb.append(")");
    return sb.toString();
  }
}
