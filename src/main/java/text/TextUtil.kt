package text

object TextUtil {
    /** [n] with at least two digits ("01", "12"), as numbered sound files are named. */
    @JvmStatic
    fun formatInt(n: Int): String = if (n in 0..9) "0$n" else n.toString()
}
