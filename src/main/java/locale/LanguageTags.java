/*
 * Normalizes a language tag to one of the supported language codes. Chinese tags map to a
 * script-specific code, and any other tag maps to its bare language code.
 */
package locale;

import app.search.LocalePreferences;

import java.util.Locale;

/**
 * Maps a BCP-47 tag to one of the app's languages (LocalePreferences.SUPPORTED_LANGUAGES), or null.
 * Chinese goes by script, else by region: TW, HK and MO are Traditional, the rest Simplified.
 */
public final class LanguageTags {
    private LanguageTags() {
    }

    public static String normalize(String tag) {
        // Null and blank input give null without parsing.
        if (tag == null || tag.trim().isEmpty()) {
            return null;
        }
        Locale locale = Locale.forLanguageTag(tag.trim());
        String language = locale.getLanguage();
        if (language.equals("zh")) {
            String script = locale.getScript();
            // An explicit script wins over the region. Example: "zh-Hant-CN" gives "zh-Hant" and
            // "zh-Hans-TW" gives "zh-Hans".
            if (script.equals("Hant")) {
                return "zh-Hant";
            }
            if (script.equals("Hans")) {
                return "zh-Hans";
            }
            String region = locale.getCountry();
            // Without a script, "zh-TW" gives "zh-Hant", while "zh" and "zh-CN" give "zh-Hans".
            return region.equals("TW") || region.equals("HK") || region.equals("MO") ? "zh-Hant" : "zh-Hans";
        }
        // Only the language part is checked, so "en-GB" becomes "en" when "en" is supported.
        return LocalePreferences.SUPPORTED_LANGUAGES.contains(language) ? language : null;
    }
}
