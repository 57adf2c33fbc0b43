package font

import androidfont.AndroidFontManager
import effect.DropShadow
import f6.AtlasData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TextureAtlas
import util.CharClassifier
import util.FloatCompare

/**
 * The text field's layout and colour rules: one premultiplied glyph sprite per char, lines broken
 * at spaces past the maximum width, alignment, and a drop shadow drawn behind the glyphs in its
 * own colour and alpha.
 */
@RunWith(RobolectricTestRunner::class)
class ColorFilterTest {
    private val xml = """
        <TextureAtlas imagePath="atlas.png">
          <SubTexture name="reserved" x="0" y="0" width="1024" height="1024"/>
        </TextureAtlas>
    """

    private fun field(text: String): ColorFilter2 {
        val renderer = TestRenderer()
        val manager = AndroidFontManager(renderer)
        val texture = MpTexture(renderer.textureManager, 0)
        renderer.textureManager.registerTexture(texture)
        manager.initTextureAtlas(TextureAtlas(texture, AtlasData.parse(xml)))
        return ColorFilter2(manager, text, ShadowFilter("sans-serif", 20))
    }

    private fun visible(sprites: List<Bitmap2>) = sprites.filter { it.isVisible }

    @Test
    fun glyphsAreLaidOutOnePerCharAndLinesBreakAtSpaces() {
        val f = field("ab cd")
        val lineHeight = f.getTextStyleCache().lineHeight.toFloat()
        assertTrue(f.width > 0f)
        assertEquals(lineHeight, f.height, 0f)
        // the space between the words gets no sprite of its own only at a line break
        assertEquals(5, visible(f.charSprites).size)
        assertTrue(f.charSprites.all { it.premultiplied })
        val oneLineWidth = f.width

        // a width that holds "ab" but not "ab cd" breaks the line at the space
        val ab = f.getTextStyleCache().getGlyph('a').advance + f.getTextStyleCache().getGlyph('b').advance
        f.setMaxWidth(ab + 1f)
        assertEquals(2 * lineHeight, f.height, 0f)
        assertTrue(f.width < oneLineWidth)
        assertEquals(listOf(0, 2), f.lineStartIndices)
        assertEquals(4, visible(f.charSprites).size)
        // the second line starts at the left again, one line lower
        assertTrue(f.charSprites[2].y > f.charSprites[0].y)
        assertTrue(f.charSprites[2].x < f.charSprites[1].x)

        // at most one line
        f.setMaxLines(1)
        assertEquals(lineHeight, f.height, 0f)
    }

    @Test
    fun rightAlignmentEndsLinesAtZero() {
        val f = field("abc")
        f.alignment = 2
        f.layout()
        val last = f.charSprites[2]
        assertEquals(0f, last.x + last.width, 1e-3f)
    }

    @Test
    fun shadowCopiesTheGlyphsBehindThemInItsOwnColour() {
        val f = field("ab")
        f.updateTransform()
        val shadow = DropShadow(2f, 3f, 0x336699, 0.5f)
        f.setDropShadow(shadow)
        f.updateTransform()
        // the shadow container comes first, behind the text
        val shadowContainer = f.children[0] as DisplayContainer
        assertSame(f.textContainer, f.children[1])
        val copies = shadowContainer.children.map { it as Bitmap2 }
        assertEquals(2, copies.size)
        for (i in 0 until 2) {
            val glyph = f.charSprites[i]
            val copy = copies[i]
            assertTrue(copy.isVisible)
            assertSame(glyph.getRegion(), copy.getRegion())
            assertEquals(glyph.x + 2f, copy.x, 0f)
            assertEquals(glyph.y + 3f, copy.y, 0f)
            assertEquals(0x336699, copy.color)
            assertEquals(0.5f, copy.alpha, 0f)
            // the shadow colour reaches the vertex colour multipliers
            assertEquals(0x33 / 255f, copy.getUvs()[0], 1e-6f)
            assertEquals(0x99 / 255f, copy.getUvs()[2], 1e-6f)
        }
        // glyphs keep white
        assertEquals(0xffffff, f.charSprites[0].color)

        // a shorter text hides the spare copies
        f.setText("a")
        f.updateTransform()
        assertEquals(listOf(true, false), copies.map { it.isVisible })

        // no shadow: every copy hidden
        f.setDropShadow(null)
        f.updateTransform()
        assertFalse(copies.any { it.isVisible })
    }

    @Test
    fun breakCharsAndFloatEquality() {
        assertTrue(CharClassifier.isBreakChar(' '))
        assertTrue(CharClassifier.isBreakChar('-'))
        assertFalse(CharClassifier.isBreakChar('a'))
        assertTrue(FloatCompare.equal(Float.NaN, Float.NaN))
        assertFalse(FloatCompare.equal(Float.NaN, 1f))
        assertTrue(FloatCompare.equal(1f, 1f))
    }
}
