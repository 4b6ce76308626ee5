// Stand-in under the R8 name immutable.ArrayFixedList: Guava's RegularImmutableList (Guava is not served to the
// app), an unmodifiable list over an array; EMPTY is the shared empty list.
package immutable;

import java.util.AbstractList;

public final class ArrayFixedList extends AbstractList<Object> {
    public static final ArrayFixedList EMPTY = new ArrayFixedList(new Object[0]);

    private final Object[] elements;

    private ArrayFixedList(Object[] elements) {
        this.elements = elements;
    }

    @Override
    public Object get(int index) {
        return elements[index];
    }

    @Override
    public int size() {
        return elements.length;
    }
}
