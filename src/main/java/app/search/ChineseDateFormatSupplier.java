/*
 * Returns a fresh Simplified Chinese year-month-day SimpleDateFormat on each get, so callers never
 * share one formatter.
 */
package app.search;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.function.Supplier;

public final class ChineseDateFormatSupplier implements Supplier {
    @Override // java.util.function.Supplier
    public final Object get() {
        return new SimpleDateFormat("yyyy年M月d日", Locale.SIMPLIFIED_CHINESE);
    }
}
