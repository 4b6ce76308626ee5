// Stand-in for Guava's Lists.transform under the R8 name immutable.ListTransforms (Guava is not served to the app): a
// view of the list with each element mapped on access.
package immutable;

import java.util.AbstractList;
import java.util.List;

import mapping.ValueMapper;

public final class ListTransforms {
    private ListTransforms() {
    }

    public static AbstractList transform(final List from, final ValueMapper function) {
        // Unlike Guava's view, this one is read-only: remove and clear throw
        // UnsupportedOperationException.
        return new AbstractList() {
            @Override
            public Object get(int index) {
                return function.apply(from.get(index));
            }

            @Override
            public int size() {
                return from.size();
            }
        };
    }
}
