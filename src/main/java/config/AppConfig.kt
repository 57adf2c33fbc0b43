package config

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import localization.LocaleDelegate

/**
 * The program's language and its strings: translate looks a text up in the strings of the
 * current locale, and gives the text itself where none is known.
 */
object AppConfig {
    private val stringsByLocale = HashMap<String, Map<String, String>>()
    private var locale = "en"
    private var language = "en"

    @JvmStatic
    var delegate = LocaleDelegate()

    @JvmStatic
    fun buildLocale(language: String, country: String?): String =
        if (country.isNullOrEmpty()) language.lowercase() else language.lowercase() + "_" + country.uppercase()

    /**
     * The language part of a locale such as "pt_BR".
     */
    @JvmStatic
    fun getLanguage(locale: String): String = locale.substringBefore('_').substringBefore('-').lowercase()

    @JvmStatic
    fun getLanguage(): String = language

    @JvmStatic
    fun getLocale(): String = locale

    @JvmStatic
    fun setLocale(value: String) {
        locale = value
    }

    @JvmStatic
    fun setLanguage(value: String) {
        language = getLanguage(value)
    }

    @JvmStatic
    fun putStrings(locale: String, json: JsonObject?) {
        stringsByLocale[locale] = json?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.takeIf { it.isString }?.let { k to it.content } }
            ?.toMap() ?: emptyMap()
    }

    private val rtlLanguages = setOf("ar", "fa", "he", "iw", "ur", "yi", "ji", "ps", "sd", "ug", "dv", "ckb")

    /**
     * Whether the current language is written right to left, so layouts run from the right.
     */
    @JvmStatic
    val rtlLayout: Boolean
        get() = language in rtlLanguages

    /** The same as rtlLayout. */
    @JvmStatic
    val isRtl: Boolean
        get() = rtlLayout

    /**
     * The app mirrors its layouts for right-to-left languages; false keeps them left to right.
     */
    @JvmStatic
    var supportsRtl = true

    /** Set where a swipe to the left should move the landscape's time back rather than on. */
    @JvmStatic
    var invertSwipe = false

    @JvmStatic
    fun translate(text: String): String = delegate.translate(stringsByLocale[locale], text)

    /** The text in the current language (same as translate). */
    @JvmStatic
    fun localize(text: String): String = translate(text)

    @JvmStatic
    fun getString(text: String): String = translate(text)
}
