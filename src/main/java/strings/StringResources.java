/*
 * Looks up a string resource in the app's chosen language instead of always using the device's.
 */
package strings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import app.search.LocalePreferences;

import java.util.Locale;

/**
 * A string resource in the app's chosen language. From API 33 the platform applies the per-app
 * language itself; below it the tag saved by LocalePreferences picks the configuration.
 */
public final class StringResources {
    private StringResources() {
    }

    public static String getString(Context context, int resId, Object... args) {
        Context localized = context;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // A null tag means no language was saved, and the context's own configuration is used.
            String tag = new LocalePreferences(context).getLanguageTag();
            if (tag != null) {
                // The context's configuration is copied before setLocale, so the shared resources
                // are not changed. A new configuration context is made on every call.
                Configuration configuration = new Configuration(context.getResources().getConfiguration());
                configuration.setLocale(Locale.forLanguageTag(tag));
                localized = context.createConfigurationContext(configuration);
            }
        }
        // args fill the resource's format placeholders. With none, the plain string is returned.
        return localized.getString(resId, args);
    }
}
