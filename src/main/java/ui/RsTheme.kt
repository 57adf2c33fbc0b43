package ui

import font.ShadowFilter
import scene.StyleSource

/**
 * The text styles of a stage's UI, as its skin builder gives them.
 */
class RsTheme(private val source: StyleSource) {
    fun getSmallTextStyle(): ShadowFilter = source.skinBuilder.smallStyle

    /** The text style of the controls' labels. */
    fun getFontStyle(): ShadowFilter = source.skinBuilder.defaultStyle

    /** The colour of the controls' text (the "color" key; white when none is set). */
    fun getColor(): Int = source.getColor("color").takeIf { it != -1 } ?: 0xffffff
}
