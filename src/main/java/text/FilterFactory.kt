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
}
