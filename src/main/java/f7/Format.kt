package f7

/**
 * Number formatting for names built from indices, e.g. atlas frame names.
 */
object Format {
    /** [value] as decimal digits, zero-padded on the left to [width] digits: pad(3) is "03". */
    @JvmStatic
    @JvmOverloads
    fun pad(value: Int, width: Int = 2): String = value.toString().padStart(width, '0')
}
