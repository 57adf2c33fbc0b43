/*
 * Tests the focus navigator owned by a TestStage's cleaner. Items are 50x30 CachedLayoutObjects,
 * and the navigator only considers items passed to setItemRegistered. Key codes are Android's
 * D-pad codes (20 down, 21 left, 22 right), and handleKey handles only action 0, a key down. Focus
 * is read back both from the navigator and from each item.
 */
package scene

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage

@RunWith(RobolectricTestRunner::class)
class FocusNavigatorTest {
    /**
     * Items are 50x30 at (x, y). In the first test, left is at (0, 0), right is at (100, 0) and
     * below is at (0, 100).
     */
    private fun item(x: Float, y: Float) = CachedLayoutObject().apply {
        this.x = x
        this.y = y
        setSize(50f, 30f)
    }

    @Test
    fun arrowKeysMoveTheFocusToTheNearestItemThatWay() {
        val stage = TestStage(TestRenderer())
        val left = item(0f, 0f)
        val right = item(100f, 0f)
        val below = item(0f, 100f)
        listOf(left, right, below).forEach { stage.addChild(it) }
        val nav = stage.cleaner.navigator
        listOf(left, right, below).forEach { nav.setItemRegistered(it, true) }

        val dpadRight = 22
        val dpadDown = 20
        val dpadLeft = 21
        // no focus yet: the first item takes it
        assertTrue(nav.handleKey(KeyEvent(0, dpadRight)))
        // With nothing focused, any arrow focuses the first registered item, whatever its
        // direction.
        assertSame(left, nav.getFocused())
        nav.handleKey(KeyEvent(0, dpadRight))
        assertSame(right, nav.getFocused())
        assertFalse(left.isFocused)
        nav.handleKey(KeyEvent(0, dpadLeft))
        assertSame(left, nav.getFocused())
        nav.handleKey(KeyEvent(0, dpadDown))
        assertSame(below, nav.getFocused())
        // key up events and other keys are not handled
        assertFalse(nav.handleKey(KeyEvent(1, dpadRight)))
        assertFalse(nav.handleKey(KeyEvent(0, 66)))

        // When the focused item drops its own focus, the navigator is left with no focused item.
        below.setFocused(false)
        assertNull(nav.getFocused())
    }

    @Test
    fun firstFocusByAnArrowKeyTellsTheFocusListeners() {
        val stage = TestStage(TestRenderer())
        val first = item(0f, 0f)
        stage.addChild(first)
        val nav = stage.cleaner.navigator
        nav.setItemRegistered(first, true)
        var changes = 0
        // Counts every dispatch of the navigator's focus-changed signal.
        nav.onFocusChanged().add(EventListener<Any?> { changes++ })

        // the first focus, given by a key, is told once
        nav.handleKey(KeyEvent(0, 20))
        assertSame(first, nav.getFocused())
        // The first focus given by a key dispatches exactly once.
        assertEquals(1, changes)
    }
}
