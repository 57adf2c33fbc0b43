package util

object StringUtils {
    @JvmStatic
    fun formatBoolean(value: Boolean): String = if (value) "true" else "false"

    @JvmStatic
    fun fromBoolean(value: Boolean): String = formatBoolean(value)
}
