package androidfont

import font.FontManager
import font.ShadowFilter
import font.StyleGlyphCache
import rs.lib.mp.pixi.MpPixiRenderer

/**
 * The font manager of an Android renderer: glyphs are drawn with android.graphics and uploaded to
 * the renderer's font texture.
 */
class AndroidFontManager(val renderer: MpPixiRenderer) : FontManager() {
    override fun createStyleCache(fontManager: FontManager, style: ShadowFilter): StyleGlyphCache {
        return AndroidStyleGlyphCache(fontManager, style)
    }
}

/**
 * The glyph cache of one text style on Android.
 */
class AndroidStyleGlyphCache(fontManager: FontManager, style: ShadowFilter) : StyleGlyphCache(fontManager, style)
