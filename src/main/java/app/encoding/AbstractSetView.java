/*
 * Supplies Set equality and hashing for set views: two sets are equal when they have the same size
 * and this set contains every element of the other, and the hash is the sum of the element hashes.
 */
package app.encoding;

import java.util.Iterator;
import java.util.Set;

public abstract class AbstractSetView extends AbstractCollectionBase implements Set {
    public transient ViewCollection cachedView;

    @Override
    public final boolean equals(Object object) {
        if (object != this) {
            if (object == this) {
                return true;
            }
            if (object instanceof Set) {
                Set set = (Set) object;
                // A NullPointerException or ClassCastException from size or containsAll makes the
                // result false rather than escaping.
                try {
                    if (size() == set.size()) {
                        if (!containsAll(set)) {
                            return false;
                        }
                        return true;
                    }
                } catch (NullPointerException | ClassCastException unused) {
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Iterator it = iterator();
        int i = 0;
        while (it.hasNext()) {
            Object next = it.next();
            // Null elements add 0 and the sum wraps on int overflow; for example, {1, 2} hashes to
            // 1 + 2 = 3.
            i += next != null ? next.hashCode() : 0;
        }
        return i;
    }
}
