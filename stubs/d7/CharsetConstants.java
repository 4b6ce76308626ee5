// Stand-in under the R8 name d7.CharsetConstants: hands on to kotlin.text.Charsets.UTF_8.
package d7;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class CharsetConstants {
    public static final Charset DEFAULT_CHARSET = Charsets.UTF_8;

    private CharsetConstants() {
    }
}
