package text

import font.ColorFilter2
import font.FontManager
import font.ShadowFilter

/**
 * Makes the text fields of the scene's UI, drawn with the app's font manager (set when the
 * renderer has made it).
 */
object FilterFactory {
    lateinit var fontManager: FontManager

    /**
     * An empty text field in the given style.
     */
    @JvmStatic
    fun create(style: ShadowFilter): ColorFilter2 = ColorFilter2(fontManager, "", style)

    fun createTextField(style: ShadowFilter): ColorFilter2 = create(style)

    /** A text field that shows text in [style]. */
    fun createFontViewForStyle(style: ShadowFilter): ColorFilter2 = create(style)

    /** A control's label: an empty text field in the given style. */
    fun createLabel(style: ShadowFilter): ColorFilter2 = create(style)

    /** The factory itself, for callers that reach it as a singleton instance. */
    val instance: FilterFactory
        get() = this

    /** The factory as some callers reach it (FilterFactory.Factory.create). */
    object Factory {
        @JvmStatic
        fun create(style: ShadowFilter): ColorFilter2 = FilterFactory.create(style)

        @JvmStatic
        fun createLabel(style: ShadowFilter): ColorFilter2 = FilterFactory.create(style)
    }
}
