package config

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import localization.LocaleDelegate
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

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

    /** The locale the app's texts are in now (as getLocale). */
    @JvmStatic
    fun getCurrentLocale(): String = locale

    /**
     * The locale written the one way the formatters compare: lower case, the country after an
     * underscore, e.g. "en-US" gives "en_us".
     */
    @JvmStatic
    fun normalize(locale: String): String = locale.replace('-', '_').lowercase()

    @JvmStatic
    fun setLocale(value: String) {
        if (locale == value) return
        locale = value
        localeChanged.dispatch(Event("localeChange"))
    }

    /** Told (with an Event) when the locale changes: texts are to be translated again. */
    @JvmField
    val localeChanged = Signal<Event>()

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

    /** The display is wider than high. */
    val isLandscape: Boolean
        get() = device.DeviceProfile.getDisplayWidth() > device.DeviceProfile.getDisplayHeight()

    /** The layout is drawn mirrored: a right-to-left language and the app supports it. */
    val mirrored: Boolean
        get() = isRtl && supportsRtl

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

    /** The text in the current language, or null where the locale's strings lack it. */
    @JvmStatic
    fun getOrNull(text: String): String? = stringsByLocale[locale]?.get(text)

    @JvmStatic
    fun translateOrNull(text: String): String? = getOrNull(text)

    /** format() with the arguments given as an array. */
    @JvmStatic
    fun format(text: String, args: Array<String>): String = format(text, *args as Array<Any?>)

    /** The text in the current language (same as translate). */
    @JvmStatic
    fun localize(text: String): String = translate(text)

    @JvmStatic
    fun get(text: String): String = translate(text)

    @JvmStatic
    fun getString(text: String): String = translate(text)

    @JvmStatic
    fun getLocalizedString(text: String): String = translate(text)

    /** The translated [text] with {0}, {1}.. replaced by [args]. */
    @JvmStatic
    fun formatLocalizedString(text: String, vararg args: Any?): String = format(text, *args)

    /** The same as isRtl. */
    @JvmStatic
    val rtl: Boolean
        get() = isRtl

    /** The text translated, with {0}, {1}... replaced by the arguments. */
    @JvmStatic
    fun format(text: String, vararg args: Any?): String {
        var result = translate(text)
        for (i in args.indices) result = result.replace("{$i}", args[i].toString())
        return result
    }

    /** The program's name, as the user reads it. */
    @JvmStatic
    fun appName(): String = translate("YoWindow")

    /** The current language code, e.g. "en". */
    @JvmStatic
    fun languageCode(): String? = language

    /** A language code in its current form: lower case, old codes (iw, in, ji) mapped to he, id, yi. */
    @JvmStatic
    fun normalizeLanguage(lang: String): String = when (val l = getLanguage(lang)) {
        "iw" -> "he"
        "in" -> "id"
        "ji" -> "yi"
        else -> l
    }

    /** The label of a button that plays a rewarded video. */
    @JvmStatic
    fun watchVideoText(): String = translate("Watch video")

    /** The app speaks Russian. */
    @JvmStatic
    fun isRussianLocale(): Boolean = language == "ru"

    @JvmStatic
    fun localizeFormat(text: String, vararg args: Any?): String = format(text, *args)

    /** The reward a rewarded video gives: the landscape for [days] days. */
    @JvmStatic
    fun rewardText(days: Int): String = format("Watch a video and use the landscape for {0} days", days.toString())

    @JvmStatic
    fun unlockedMessage(days: Int): String = format("You can use the landscape for {0} days", days.toString())

    /** The clock format chosen: "auto" (the device's), "12" or "24". */
    @JvmStatic
    var timeFormat = "auto"

    @JvmStatic
    fun is24Hour(format: String): Boolean = when (format) {
        "24" -> true
        "12" -> false
        else -> android.text.format.DateFormat.is24HourFormat(core.MainThread.getInstance().getContext())
    }
}
