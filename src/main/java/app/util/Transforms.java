/*
 * Formats a number as text with a fixed four decimals, independent of the device locale.
 */
package app.util;

import java.util.Locale;

import kotlin.jvm.functions.Function1;

/**
 * The app's value-to-text lambdas under this name. Kind 3 writes one face-box coordinate (a fraction of the image side)
 * into a thumbnail's cache-file name: four decimals in the root locale, so one box always gives one name.
 */
public final class Transforms implements Function1 {
    public final int kind;

    public Transforms(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        // Takes any Number. Example: 0.123456 gives "0.1235". In the root locale the separator is
        // always a dot, even where the device locale writes a comma.
        return String.format(Locale.ROOT, "%.4f", Double.valueOf(((Number) obj).doubleValue()));
    }
}
