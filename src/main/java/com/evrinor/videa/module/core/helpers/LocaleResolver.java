package com.evrinor.videa.module.core.helpers;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A static helper class for interfacing with the data in {@link java.util.Locale} that
 * exposes methods for determining locales based on standard values (2 character language
 * settings such as "en", "fr", etc., "language_REGION" combinations such as
 * en_US, en_GB, en_FR, etc., and many other more complex name and language settings).
 */

public final class LocaleResolver {
    /**
     * Keys mix ISO3 codes, display names and language_COUNTRY strings. cacheLocale keeps adding
     * entries to this plain HashMap after static setup.
     */
    private static final Map<String, Locale> localeCache;

    static {
        // Set sensible default for cache size.
        localeCache = new HashMap<String, Locale>(Locale.getAvailableLocales().length * 10);

        // Go through each available language and cache
        for (String language : Locale.getISOLanguages()) {
            // A locale built from a bare language has an empty country, so its keys below come out
            // as, for example, "fr_".
            Locale locale = new Locale(language);

            // Cache by code.
            localeCache.put(locale.getISO3Language(), locale);
            // Display names are in the default locale at class-load time, so these keys depend on
            // the device language then.
            localeCache.put(locale.getDisplayLanguage(), locale);
            localeCache.put(locale.getDisplayName(), locale);
            localeCache.put(locale.getLanguage() + "_" + locale.getCountry().toUpperCase(), locale);
            localeCache.put(locale.getLanguage() + "_" + locale.getCountry().toLowerCase(), locale);
        }

        // Now cache everything.
        for (Locale locale : Locale.getAvailableLocales()) {
            // Cache by code.
            localeCache.put(locale.getISO3Language(), locale);
            // This pass runs second. Where a key collides, such as a shared display language, the
            // later available locale replaces the earlier entry.
            localeCache.put(locale.getDisplayLanguage(), locale);
            localeCache.put(locale.getDisplayName(), locale);
            localeCache.put(locale.getLanguage() + "_" + locale.getCountry().toUpperCase(), locale);
            localeCache.put(locale.getLanguage() + "_" + locale.getCountry().toLowerCase(), locale);
        }

    }

    /**
     * Retrieves a Locale from a short String code. Tries many methods of converting the string.
     * @param code the locale code.
     * @return the Locale.
     */
    public static Locale getLocale(String code) {
        // parseLocale always runs, even on a cache hit. The cached instance is returned instead of
        // the freshly parsed one.
        return cacheLocale(code, parseLocale(code));
    }

    /**
     * Caches a locale and returns it.
     * @param code string representation for the locale.
     * @param locale the locale to lookup.
     * @return either the input locale or the previously cached one if found.
     */
    public static synchronized Locale cacheLocale(String code, Locale locale) {
        // Lookup is by the exact string, so "en-US" and "en_US" are separate keys.
        Locale cachedLocale = localeCache.get(code);
        if (cachedLocale == null) {
            localeCache.put(code, locale);
        }
        else {
            locale = cachedLocale;
        }

        return locale;
    }

    /**
     * Parses a Locale from a short String code.
     * @param code the language tag or code.
     * @return the parsed locale.
     */
    public static Locale parseLocale(String code) {
        // forLanguageTag needs Lollipop. Below it the whole code becomes the language, so "en-US"
        // is not split into language and region.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? Locale.forLanguageTag(code) : new Locale(code));
    }
}
