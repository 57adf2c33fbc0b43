package math

/**
 * Numbers as they appear in asset names: at least two digits, zero-padded (1 -> "01", 12 -> "12").
 */
object NumberText {
    @JvmStatic
    fun toText(n: Int): String = if (n in 0..9) "0$n" else n.toString()
}
