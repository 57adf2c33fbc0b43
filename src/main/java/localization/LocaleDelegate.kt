package localization

/**
 * Finds a text among the strings of a locale.
 */
open class LocaleDelegate {
    open fun translate(strings: Map<String, String>?, text: String): String = strings?.get(text) ?: text
}
