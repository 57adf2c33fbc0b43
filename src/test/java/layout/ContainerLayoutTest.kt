/*
 * Lays out three rects with padding 2 and gap 4, one of them hidden, and checks positions and
 * content size left to right. It then reruns the same layout right to left.
 */
package layout

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SolidRect

/** A row layout places the visible children by their sizes, the gap and the padding, centred across the row. */
@RunWith(RobolectricTestRunner::class)
class ContainerLayoutTest {
    private fun rect(w: Float, h: Float) = SolidRect().also { it.setSize(w, h) }

    @Test
    fun rowLeftToRightAndRightToLeftSkippingHiddenChildren() {
        val a = rect(10f, 20f)
        val hidden = rect(50f, 50f).also { it.setVisible(false) }
        val b = rect(30f, 10f)
        val container = DisplayContainer().also { it.addChild(a); it.addChild(hidden); it.addChild(b) }
        val layout = ContainerLayout().also { it.padding = 2f; it.setGap(4f) }

        layout.layout(container, Float.NaN, Float.NaN)
        assertEquals(2f, a.x)
        // b sits at 2 + 10 + 4 = 16, and the hidden 50x50 rect takes no room.
        assertEquals(16f, b.x)
        assertEquals(2f, a.y)
        // The row is as tall as its tallest visible child, 20, so b (10 high) is centred at 2 +
        // (20 - 10) / 2 = 7.
        assertEquals(7f, b.y)
        // The width is 2 + 10 + 4 + 30 + 2 = 48, and the height is 20 + 2 * 2 = 24.
        assertEquals(48f, layout.contentWidth)
        assertEquals(24f, layout.contentHeight)

        layout.layoutDirection = ContainerLayout.DIRECTION_RTL
        layout.layout(container, Float.NaN, Float.NaN)
        // Right to left, b comes first at 2, and a follows at 2 + 30 + 4 = 36.
        assertEquals(36f, a.x)
        assertEquals(2f, b.x)
    }
}
