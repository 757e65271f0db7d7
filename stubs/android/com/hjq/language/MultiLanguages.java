// Stand-in for the MultiLanguages library (com.hjq.language; not served by any registry), written from the app's calls.
package com.hjq.language;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Keeps the app's chosen language in SharedPreferences and applies it to the app's contexts.
 * Without a choice the app follows the system language.
 */
public final class MultiLanguages {

    private static final String PREFS = "multi_languages";
    private static final String KEY_LANGUAGE = "language";

    private static Application sApplication;

    private MultiLanguages() {
    }

    /** Applies the stored language to the application's resources. */
    public static void init(Application application) {
        sApplication = application;
        apply(application.getResources(), getAppLanguage(application));
    }

    /** Returns a context over base whose configuration uses the app's language. */
    public static Context attach(Context base) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        setLocale(config, getAppLanguage(base));
        return base.createConfigurationContext(config);
    }

    /** The chosen language, or the system language when none was chosen. */
    public static Locale getAppLanguage(Context context) {
        String tag = prefs(context).getString(KEY_LANGUAGE, null);
        if (tag == null) {
            return Resources.getSystem().getConfiguration().getLocales().get(0);
        }
        return Locale.forLanguageTag(tag);
    }

    /**
     * Stores locale as the app's language and applies it to the application's resources and to
     * those of context. Returns false when it already was the app's language.
     */
    public static boolean setAppLanguage(Context context, Locale locale) {
        if (locale.equals(getAppLanguage(context))) {
            return false;
        }
        prefs(context).edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply();
        Context app = sApplication != null ? sApplication : context.getApplicationContext();
        apply(app.getResources(), locale);
        apply(context.getResources(), locale);
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void setLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
        config.setLocales(new LocaleList(locale));
    }

    @SuppressWarnings("deprecation")
    private static void apply(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        setLocale(config, locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
