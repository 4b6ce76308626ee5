// Stand-in under the R8 name d7.a_2: hands on to kotlin.text.Charsets.UTF_8.
package d7;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class a_2 {
    public static final Charset a = Charsets.UTF_8;

    private a_2() {
    }
}
