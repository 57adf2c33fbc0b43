package text

/**
 * String helpers for Java callers, backed by the Kotlin standard library.
 */
object StringUtil {
    /** Drops the first and last lines if blank and removes the indentation all other lines share. */
    @JvmStatic
    fun trimIndent(text: String): String = text.trimIndent()

    /** Index of the last [part] in [s], or -1: the armature loader splits "dir/name" there, naming the skeleton "name". */
    @JvmStatic
    fun lastIndexOf(s: String, part: String): Int = s.lastIndexOf(part)

    /** The number with leading zeros to [digits] digits, as sound file names use: 3 -> "03". */
    @JvmStatic
    @JvmOverloads
    fun formatInt(value: Int, digits: Int = 2): String = value.toString().padStart(digits, '0')

    /** Two digits, as minutes are written: 5 -> "05". */
    @JvmStatic
    fun formatTwoDigits(value: Int): String = formatInt(value, 2)

    /**
     * A date line such as "Monday, January 5" (English) or "Monday, 5 January" (other languages),
     * for a locale normalized as AppConfig.normalize gives it.
     */
    @JvmStatic
    fun formatDate(weekDay: String, month: String, day: String, locale: String): String =
        if (locale == "en" || locale.startsWith("en_us")) "$weekDay, $month $day" else "$weekDay, $day $month"

    fun toBytes(s: String): ByteArray = s.toByteArray(Charsets.UTF_8)
}
