package scene

import font.ShadowFilter

/**
 * Builds the skins and text styles of a stage's UI; this base gives the two text styles every
 * UI has, the default one and a small one, which subclasses may replace.
 */
open class StyledSkinBuilder {
    var defaultStyle: ShadowFilter = ShadowFilter(FONT_NAME, 16)
    var smallStyle: ShadowFilter = ShadowFilter(FONT_NAME, 12)

    companion object {
        const val FONT_NAME = "sans-serif"
    }
}
