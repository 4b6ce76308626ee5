// Stand-in for Guava's ImmutableList.of / copyOf under the R8 name immutable.FixedList (Guava is not served to the app):
// hands on to the JDK's unmodifiable lists.
package immutable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class FixedList {
    private FixedList() {
    }

    /**
     * Unlike Guava, null elements are accepted here and in copyOf.
     */
    public static List of(Object element) {
        return Collections.singletonList(element);
    }

    public static List copyOf(Collection elements) {
        return Collections.unmodifiableList(new ArrayList(elements));
    }
}
