/*
 * Holds one detected face as a value: its index, the four bounding-box edges, a quality score and
 * an embedding vector. Equality, hashing and text compare the embedding by its contents, not by
 * array identity, so two records built from equal vectors are equal.
 */
package app.search;

import java.util.Arrays;

public final class PersonFaceAnalysisRecord {
  public final int faceIndex;
  public final double left;
  public final double top;
  public final double right;
  public final double bottom;
  public final double qualityScore;
  /**
   * The constructor stores the caller's array reference, so later writes to that array change this
   * record's equality and hash.
   */
  public final float[] embedding;

  public PersonFaceAnalysisRecord(int faceIndex, double left, double top, double right, double bottom, double qualityScore, float[] embedding) {
    this.faceIndex = faceIndex;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.qualityScore = qualityScore;
    this.embedding = embedding;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof PersonFaceAnalysisRecord))
      return false;
    PersonFaceAnalysisRecord box = (PersonFaceAnalysisRecord) other;
    // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which keeps equals
    // consistent with Double.hashCode below.
    return faceIndex == box.faceIndex && Double.compare(left, box.left) == 0 && Double.compare(top, box.top) == 0
        && Double.compare(right, box.right) == 0 && Double.compare(bottom, box.bottom) == 0
        && Double.compare(qualityScore, box.qualityScore) == 0 && Arrays.equals(embedding, box.embedding);
  }

  @Override
  public final int hashCode() {
    // The scalar fields are folded with the usual 31 multiplier, and the embedding's content hash
    // is added last; a null embedding contributes 0.
    return Arrays.hashCode(embedding) + ((((
        (Integer.hashCode(faceIndex) * 31 + Double.hashCode(left)) * 31 + Double.hashCode(top)) * 31
            + Double.hashCode(right)) * 31 + Double.hashCode(bottom)) * 31
        + Double.hashCode(qualityScore)) * 31;
  }

  @Override
  public final String toString() {
    // Arrays.toString gives the vector's element values, and "null" when there is no embedding.
    String str = Arrays.toString(embedding);
    StringBuilder sb = new StringBuilder("PersonFaceAnalysisRecord(faceIndex=");
    sb.append(faceIndex);
    sb.append(", left=");
    sb.append(left);
    sb.append(", top=");
    sb.append(top);
    sb.append(", right=");
    sb.append(right);
    sb.append(", bottom=");
    sb.append(bottom);
    sb.append(", qualityScore=");
    sb.append(qualityScore);
    sb.append(", embedding=");
    sb.append(str);
    sb.append(")");
    return sb.toString();
  }
}
