package text

/**
 * String helpers for Java callers, backed by the Kotlin standard library.
 */
object StringUtil {
    /** Drops the first and last lines if blank and removes the indentation all other lines share. */
    @JvmStatic
    fun trimIndent(text: String): String = text.trimIndent()

    /** Index of the first [part] in [s], or -1. */
    @JvmStatic
    fun indexOf(s: String, part: String): Int = s.indexOf(part)

    /** The number with leading zeros to [digits] digits, as sound file names use: 3 -> "03". */
    @JvmStatic
    @JvmOverloads
    fun formatInt(value: Int, digits: Int = 2): String = value.toString().padStart(digits, '0')
}
