// Stand-in under the R8 name m6.o_2: hands on to kotlin.collections.EmptyIterator.INSTANCE.
package m6;

import java.util.Iterator;

import kotlin.collections.EmptyIterator;

public final class o_2 {
    public static final Iterator g = EmptyIterator.INSTANCE;

    private o_2() {
    }
}
