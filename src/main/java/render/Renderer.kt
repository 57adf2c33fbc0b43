package render

import scene.StyledSkinBuilder

/** The renderer's text defaults for labels drawn inside a landscape. */
object Renderer {
    /** The default font family. */
    @JvmStatic
    fun get(): String = StyledSkinBuilder.FONT_NAME
}
