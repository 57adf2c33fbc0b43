package util

/**
 * Character classes used by text layout.
 */
object CharClassifier {
    /**
     * A char a line may be broken at: white space, or a hyphen, slash or full stop.
     */
    @JvmStatic
    fun isBreakChar(c: Char): Boolean {
        return c.isWhitespace() || c == '-' || c == '/' || c == '.'
    }
}
