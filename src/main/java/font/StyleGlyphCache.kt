/*
 * Caches one style's glyphs by character code, rasterizing each on first request; metrics come
 * from the rasterizer's paint.
 */
package font

abstract class StyleGlyphCache(private val fontManager: FontManager, private val style: ShadowFilter) {
    val rasterizer = CharRasterizer(fontManager, style)
    private val glyphs = HashMap<Int, CharItem>()

    val ascent: Int get() = rasterizer.getAscent()
    val descent: Int get() = rasterizer.getDescent()
    /**
     * With ascent -12 and descent 4, lines are 16 pixels apart.
     */
    val lineHeight: Int get() = descent - ascent

    open fun releaseGlyphBitmaps() {
        for ((_, item) in glyphs) {
            item.release()
        }
    }

    fun clear() {
        for ((_, item) in glyphs) {
            item.release()
        }
        // Emptying the map makes the next getGlyph rasterize again.
        glyphs.clear()
    }

    fun getGlyph(c: Char): CharItem {
        var item = glyphs[c.code]
        if (item == null) {
            item = rasterizer.rasterize(c)
            glyphs[c.code] = item
        }
        return item
    }
}
