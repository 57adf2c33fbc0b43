/*
 * Tests of AndroidFontManager's allocateRegion row packing, its per-style glyph caches and its
 * response to a texture reload. Each test calls fontManager() for a fresh renderer, texture and
 * manager, so packing and caches start empty. Positions are checked in atlas pixels against a 64 x
 * 64 reserved frame at (100, 200).
 */
package font

import androidfont.AndroidFontManager
import f6.AtlasData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.Vec2
import rs.lib.mp.pixi.TestRenderer

/**
 * Font lookup per style, glyph caching, and packing of glyphs into the atlas' reserved frame.
 */
@RunWith(RobolectricTestRunner::class)
class GlyphCacheTest {
    /**
     * The frame spans x 100..164 and y 200..264.
     */
    private val xml = """
        <TextureAtlas imagePath="atlas.png">
          <SubTexture name="reserved" x="100" y="200" width="64" height="64"/>
        </TextureAtlas>
    """

    private fun fontManager(): AndroidFontManager {
        val renderer = TestRenderer()
        val manager = AndroidFontManager(renderer)
        val texture = MpTexture(renderer.textureManager, 0)
        // The texture is registered before the atlas is built on it.
        renderer.textureManager.registerTexture(texture)
        manager.initTextureAtlas(TextureAtlas(texture, AtlasData.parse(xml)))
        return manager
    }

    @Test
    fun regionsArePackedInRowsInsideTheReservedFrame() {
        val fm = fontManager()
        // packing starts 2 px below the frame's top
        val a = fm.allocateRegion(Vec2(20f, 10f))
        assertEquals(100f, a.x)
        assertEquals(202f, a.y)
        val b = fm.allocateRegion(Vec2(20f, 14f))
        // 121 = 100 + 20 + 1: each region is followed by a 1 px gap.
        assertEquals(121f, b.x)
        val c = fm.allocateRegion(Vec2(13f, 5f))
        // 142 = 121 + 20 + 1.
        assertEquals(142f, c.x)
        // 155 + 13 + 1 reaches the frame's right edge (164): a new row under the tallest glyph
        val d = fm.allocateRegion(Vec2(13f, 5f))
        assertEquals(100f, d.x)
        // The row height is the tallest region so far, b's 14, plus the 1 px gap: 217.
        assertEquals(202f + 14f + 1f, d.y)
    }

    @Test
    fun stylesHaveTheirOwnCachesAndGlyphsAreRasterizedOnce() {
        val fm = fontManager()
        val style = ShadowFilter("sans-serif", 20)
        val cache = fm.getStyleCache(style)
        // The same style instance gives back the same cache.
        assertSame(cache, fm.getStyleCache(style))
        // equal-looking styles are separate keys
        assertNotSame(cache, fm.getStyleCache(ShadowFilter("sans-serif", 20)))

        val a = cache.getGlyph('A')
        // A cached glyph is returned as the same object.
        assertSame(a, cache.getGlyph('A'))
        assertTrue(a.advance > 0f)
        assertNotNull(a.region)
        val region = a.region!!
        // Glyph regions lie in the manager's own texture.
        assertSame(fm.texture, region.texture)
        val space = cache.getGlyph(' ')
        assertNotSame(a, space)
        // the next glyph goes to the right of the first one
        assertTrue(space.region!!.frame.x > region.frame.x || space.region!!.frame.y > region.frame.y)

        cache.clear()
        // After clear a new glyph object is made.
        assertNotSame(a, cache.getGlyph('A'))
    }

    @Test
    fun textureReloadEmptiesCachesAndTellsListeners() {
        val fm = fontManager()
        val cache = fm.getStyleCache(ShadowFilter("sans-serif", 16))
        val a = cache.getGlyph('x')
        var told = 0
        fm.eventDispatcher.add { told++ }
        // A reload event on the texture makes the manager empty its caches and dispatch exactly
        // once to its listeners.
        fm.texture.changedEvent.dispatch(rs.lib.mp.event.Event("reload"))
        assertEquals(1, told)
        assertNotSame(a, cache.getGlyph('x'))
        // packing restarted at the frame's corner
        assertEquals(100f, cache.getGlyph('x').region!!.frame.x - 1f)
    }
}
