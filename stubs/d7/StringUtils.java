// Stand-in under the R8 name d7.StringUtils: hands on to kotlin.text.StringsKt.isBlank.
package d7;

import kotlin.text.StringsKt;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String text) {
        return StringsKt.isBlank(text);
    }
}
