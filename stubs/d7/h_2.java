// Stand-in under the R8 name d7.h_2: hands on to kotlin.text.StringsKt. indexOf (f) takes the start index first at the
// call, and h is indexOf with R8's default mask; both are handed on in the real form.
package d7;

import kotlin.text.StringsKt;

public final class h_2 {
    private h_2() {
    }

    /** contains. */
    public static boolean e(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    /** indexOf(text, string, startIndex, ignoreCase). */
    public static int f(int startIndex, CharSequence text, String string, boolean ignoreCase) {
        return StringsKt.indexOf(text, string, startIndex, ignoreCase);
    }

    /** indexOf with the default mask: 2 leaves out the start index (0), 4 ignoreCase (false). */
    public static int h(int mask, CharSequence text, String string, boolean ignoreCase) {
        return StringsKt.indexOf(text, string, 0, (mask & 4) == 0 && ignoreCase);
    }

    /** isBlank. */
    public static boolean i(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /**
     * lastIndexOf(char): R8 named the members in the order of the real names, and j lies between isBlank and
     * removePrefix (the indexOf forms are f to h).
     */
    public static int j(String text, char c) {
        return StringsKt.lastIndexOf(text, c, StringsKt.getLastIndex(text), false);
    }

    /** removePrefix. */
    public static String k(String text, String prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    /** removeSuffix. */
    public static String l(String text, String suffix) {
        return StringsKt.removeSuffix(text, suffix);
    }

    /** trim. */
    public static CharSequence o(CharSequence text) {
        return StringsKt.trim(text);
    }
}
