package font

/**
 * Not a data class and no equals(), so map keys compare by identity.
 */
class ShadowFilter(val fontName: String, val size: Int) {
    companion object {
    }



}
