package app.menu

/** A row of the overflow or surprise menu; type 0 is a standard row, 1 a separator, 3 the buy-unlimited row. */
class OverflowMenuItem(@JvmField val id: String, @JvmField val type: Int = 0) {
    @JvmField var title: String? = null
    @JvmField var summary: String? = null
    @JvmField var emoji: String? = null
    @JvmField var iconName: String? = null
    @JvmField var isBold = false
    @JvmField var keepIconColors = false

    /** Colours as ARGB; -1 keeps the layout's own. */
    var backgroundColor = -1L
    var textColor = -1L

    /** The row's text as shown (its title). */
    fun label(): String? = title
}
