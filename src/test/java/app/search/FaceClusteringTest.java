/*
 * Checks FaceClustering.assignIdentities on small sets of stored faces whose embeddings come from
 * direction, so the cosine between any two faces is known in advance. The answer maps face id to
 * identity id. The first test compares ids only with each other; the second checks that a locked
 * identity carries through.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Face clustering rules. */
public class FaceClusteringTest {
    /** A unit vector: cos·e(axis) + sin·e(axis + 1). */
    private static float[] direction(int length, int axis, double cosine) {
        // Precondition: axis + 1 < length and |cosine| ≤ 1, else the index overflows or the sine
        // is NaN. Example: direction(128, 0, 0.9) sets [0] = 0.9 and [1] = √0.19 ≈ 0.436, so its
        // dot product with direction(128, 0, 1.0) is 0.9.
        float[] vector = new float[length];
        vector[axis] = (float) cosine;
        vector[axis + 1] = (float) Math.sqrt(1 - cosine * cosine);
        return vector;
    }

    private static StoredPersonFace face(long id, String path, float[] embedding, String identityId, boolean locked,
            boolean excluded) {
        // Only id, path, embedding, identity, locked and excluded vary; the other positional
        // values are the same for every face.
        return new StoredPersonFace(id, path, 0, 0.9, embedding, 0.25, 0.25, 0.75, 0.75, identityId, locked, excluded);
    }

    @Test
    public void facesWithCloseEmbeddingsJoinOnePerson() {
        // Faces 1 and 2 have cosine 0.9. Face 3 lies on axes 4 and 5, orthogonal to both (cosine
        // 0), so it must end up apart.
        Map<Long, String> people = FaceClustering.assignIdentities(List.of(
                face(1, "/DCIM/a.jpg", direction(128, 0, 1.0), "", false, false),
                face(2, "/DCIM/b.jpg", direction(128, 0, 0.9), "", false, false),
                face(3, "/DCIM/c.jpg", direction(128, 4, 1.0), "", false, false)));

        assertEquals(people.get(1L), people.get(2L));
        assertNotEquals(people.get(1L), people.get(3L));
    }

    @Test
    public void aLockedPersonKeepsItsIdAndExcludedFacesTakeNoPart() {
        // Face 3 is close to face 1 (cosine 0.95) and already carries alice, yet being excluded
        // keeps it out of the map entirely; face 2 (cosine 0.9 to face 1) joins the locked
        // identity.
        Map<Long, String> people = FaceClustering.assignIdentities(List.of(
                face(1, "/DCIM/a.jpg", direction(128, 0, 1.0), "alice", true, false),
                face(2, "/DCIM/b.jpg", direction(128, 0, 0.9), "", false, false),
                face(3, "/DCIM/c.jpg", direction(128, 0, 0.95), "alice", true, true)));

        assertEquals("alice", people.get(1L));
        assertEquals("alice", people.get(2L));
        assertFalse(people.containsKey(3L));
    }
}
