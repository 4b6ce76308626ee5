// Stand-in under the R8 name a1.d_2: R8's outline of the NoSuchElementException that Kotlin's minOf() throws on an
// empty collection.
package a1;

import java.util.NoSuchElementException;

public final class d_2 {
    private d_2() {
    }

    public static void n() {
        throw new NoSuchElementException();
    }
}
