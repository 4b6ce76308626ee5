/*
 * Holds one concept: an id, a group, its alias list and a float embedding vector, compared, hashed
 * and printed by content.
 */
package app.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public final class Concept {
    public final String conceptId;
    public final String group;
    public final ArrayList aliases;
    public final float[] vector;

    public Concept(String str, String str2, ArrayList arrayList, float[] fArr) {
        this.conceptId = str;
        this.group = str2;
        this.aliases = arrayList;
        this.vector = fArr;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Concept)) {
            return false;
        }
        Concept concept = (Concept) obj;
        // Arrays.equals compares the vector element by element, so two concepts with separate but
        // identical float arrays are equal; array equals alone would match only the same array
        // object.
        return this.conceptId.equals(concept.conceptId) && this.group.equals(concept.group) && this.aliases.equals(concept.aliases) && Arrays.equals(this.vector, concept.vector);
    }

    @Override
    public final int hashCode() {
        // Combines id, group, aliases and vector with the usual 31 multiplier; Arrays.hashCode
        // hashes the vector's contents, which keeps it consistent with Arrays.equals above.
        int iA = (this.conceptId.hashCode() * 31 + Objects.hashCode(this.group)) * 31;
        int i = (this.aliases.hashCode() + iA) * 31;
        return Arrays.hashCode(this.vector) + i;
    }

    @Override
    public final String toString() {
        String string = Arrays.toString(this.vector);
        return new StringBuilder("Concept(id=").append(this.conceptId).append(", group=").append(this.group).append(", aliases=").append(this.aliases)
                .append(", vector=").append(string).append(")").toString();
    }
}
