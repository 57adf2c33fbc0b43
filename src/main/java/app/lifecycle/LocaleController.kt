/*
 * Keeps the app's locale in step with the device configuration. A change of language, but not of
 * country alone, builds an app locale through AppConfig and falls back to English when that
 * language is unsupported. It then loads that locale's strings from the raw locale JSON resource,
 * remembers the device locale and dispatches a change event.
 */
package app.lifecycle

import android.content.res.Configuration
import core.Logger
import core.MainThread
import crash.CrashReporter as ErrorReporter
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import rs.lib.mp.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import config.AppConfig
import locale.LocaleEvents
import localization.LocaleDelegate
import rs.lib.mp.json.JsonParser
import yo.app.R
import yo.lib.mp.model.YoModel

class LocaleController {
    private var currentLocale: Locale = Locale.getDefault()

    init {
        AppConfig.delegate = LocaleDelegate()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val locale = newConfig.locale
        if (locale.language != currentLocale.language) {
            applyLocale(locale)
        }
    }

    private fun applyLocale(locale: Locale) {
        val language = locale.language
        val country = locale.country

        var appLocale = AppConfig.buildLocale(language, country)

        val key = AppConfig.getLanguage(appLocale)
        // For example, a language whose key is missing from SUPPORTED_LANGUAGES ends up as
        // appLocale "en" before it is stored.
        if (YoModel.SUPPORTED_LANGUAGES.indexOf(key) == -1) {
            appLocale = "en"
        }

        AppConfig.setLocale(appLocale)
        AppConfig.setLanguage(appLocale)

        val inputStream = MainThread.getInstance().getContext().resources.openRawResource(R.raw.locale)
        loadLocaleStrings(inputStream, appLocale)

        // The device locale is remembered, not the possibly replaced app locale, so a later
        // configuration with the same unsupported language is skipped.
        currentLocale = locale
        LocaleEvents.dispatchChange()
    }

    /**
     * Loads the strings for the locale from the given JSON stream.
     */
    fun loadLocaleStrings(inputStream: InputStream?, locale: String) {
        var json: JsonElement? = null
        try {
            json = JsonParser.parse(inputStream)
        } catch (e: IOException) {
            ErrorReporter.report(e)
        }
        // A parse that throws IOException is reported and leaves json null. This path then only
        // logs an error and leaves the stored strings unchanged.
        if (json == null) {
            Logger.error("locale was not found, locale=" + locale)
            return
        }
        AppConfig.putStrings(locale, JsonUtils.asJsonObject(json))
    }
}
