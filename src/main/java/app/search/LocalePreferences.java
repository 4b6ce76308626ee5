/*
 * Stores the app's chosen language tag. On Android 13 (TIRAMISU) and later, the system's per-app
 * locale list is what gets read, and a set also updates it. Earlier versions use only a private
 * SharedPreferences file, which every set writes. Both methods are synchronized on the instance
 * and pass tags through LanguageTags.normalize.
 */
package app.search;

import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.SetsKt;
import locale.LanguageTags;

public final class LocalePreferences {
    public static final Set SUPPORTED_LANGUAGES = SetsKt.setOf(new String[]{"en", "zh-Hans", "zh-Hant", "ja", "ko", "es", "fr", "de", "pt", "ru"});
    public final Context context;
    public final SharedPreferences preferences;

    public LocalePreferences(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("offline_file_search_locale", Context.MODE_PRIVATE);
    }

    public final synchronized String getLanguageTag() {
        String languageTag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleList applicationLocales = this.context.getSystemService(LocaleManager.class).getApplicationLocales();
            // Only the first application locale counts; an empty list, meaning the app follows the
            // system locale, gives null before normalization.
            Locale firstMatch = applicationLocales.isEmpty() ? null : applicationLocales.get(0);
            languageTag = firstMatch != null ? firstMatch.toLanguageTag() : null;
            return LanguageTags.normalize(languageTag);
        }
        languageTag = this.preferences.getString("language_tag", null);
        return LanguageTags.normalize(languageTag);
    }

    public final synchronized String setLanguageTag(String str) {
        String strNormalize = LanguageTags.normalize(str);
        SharedPreferences.Editor editorEdit = this.preferences.edit();
        if (strNormalize != null) {
            editorEdit.putString("language_tag", strNormalize);
        } else {
            // A null normalized tag removes the stored key instead of saving a null value.
            editorEdit.remove("language_tag");
        }
        editorEdit.apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager localeManager = this.context.getSystemService(LocaleManager.class);
            LocaleList locales;
            // A null tag becomes the empty locale list, which makes the system drop the
            // app-specific locale.
            if (strNormalize == null || (locales = LocaleList.forLanguageTags(strNormalize)) == null) {
                locales = LocaleList.getEmptyLocaleList();
            }
            localeManager.setApplicationLocales(locales);
        }
        return strNormalize;
    }
}
