package ui

import font.ShadowFilter
import scene.StyleSource
import scene.ValueSource

/**
 * The text styles of a stage's UI, as its skin builder gives them.
 */
class RsTheme(private val source: StyleSource) {
    fun getSmallTextStyle(): ShadowFilter = source.skinBuilder.smallStyle

    /** The text style of the controls' labels. */
    fun getFontStyle(): ShadowFilter = source.skinBuilder.defaultStyle

    /** The colour of the controls' text (the "color" key; white when none is set). */
    fun getColor(): Int = source.getColor("color").takeIf { it != -1 } ?: 0xffffff

    /** The theme of the stage's buttons (this theme). */
    fun getButtonTheme(): RsTheme? = this

    /** The line the theme's buttons watch for their background's alpha effect (see ValueSource). */
    fun getSkin(): ValueSource = source.buttonSkin
}
