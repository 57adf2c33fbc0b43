package ui

/**
 * The drop shadow of a text: [color] (0xRRGGBB) at [alpha], offset by ([offsetX], [offsetY]).
 */
class TextFormat(val color: Int, val alpha: Float) {
    var offsetX = 0f
    var offsetY = 0f
}
