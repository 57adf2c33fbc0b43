package font

import rs.lib.mp.pixi.TextureRegion

/**
 * One rasterized glyph: its advance, the offset (x, y) from the pen position on the baseline to
 * its region's top-left corner, and the region of the font texture it was uploaded to.
 */
abstract class CharItem {
    var advance = 0f
    var x = 0
    var y = 0
    var region: TextureRegion? = null

    /** Drops what the glyph holds besides its region (e.g. a bitmap not yet uploaded). */
    abstract fun release()
}
