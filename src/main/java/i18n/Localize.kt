package i18n

import config.AppConfig

/**
 * The text in the program's language.
 */
fun localize(text: String): String = AppConfig.translate(text)

/**
 * The text in the program's language with {0}, {1}, ... replaced by the arguments.
 */
fun localizeFormatted(text: String, vararg args: String): String {
    var s = localize(text)
    args.forEachIndexed { i, a -> s = s.replace("{$i}", a) }
    return s
}
