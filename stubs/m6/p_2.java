// Stand-in under the R8 name m6.p_2: hands on to kotlin.collections.EmptyList.INSTANCE.
package m6;

import java.util.List;

import kotlin.collections.EmptyList;

public final class p_2 {
    public static final List g = EmptyList.INSTANCE;

    private p_2() {
    }
}
