/*
 * Immutable value pairing a label's text with a float confidence, with equality, hashing and text
 * form derived from both fields.
 */
package app.search;

public final class AuxiliaryImageLabel {
    public final String text;
    public final float confidence;

    public AuxiliaryImageLabel(final String text, final float confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this != obj) {
            if (obj instanceof AuxiliaryImageLabel) {
                final AuxiliaryImageLabel auxiliaryImageLabel = (AuxiliaryImageLabel)obj;
                // Float.compare is used instead of ==, so two NaN confidences count as equal and
                // 0.0f differs from -0.0f, which matches Float.hashCode below.
                if (!this.text.equals(auxiliaryImageLabel.text) || Float.compare(this.confidence, auxiliaryImageLabel.confidence) != 0) {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // text is dereferenced here and in equals, so it must be non-null.
        return this.text.hashCode() * 31 + Float.hashCode(this.confidence);
    }

    @Override
    public String toString() {
        return "AuxiliaryImageLabel(text=" + this.text + ", confidence=" + this.confidence + ')';
    }
}
