/*
 * Robolectric tests of the display tree. They cover parent and child links, stage attach and
 * detach hooks, coordinate transforms through scale, pivot and rotation, bounds, hit testing,
 * inherited visibility and alpha, and how the stage routes pointer events. Probe counts the stage
 * hooks, and solid() makes a sized Bitmap2 with a null texture that gives hit tests and bounds a
 * rectangle to work on. TestStage and TestRenderer let a stage exist without a GL surface.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI

@RunWith(RobolectricTestRunner::class)
class DisplayTreeTest {
    /**
     * Counts the stage hooks so the tests can check that each fires once per attach and detach,
     * including for containers nested below the one added.
     */
    private class Probe : DisplayContainer() {
        var added = 0
        var removed = 0
        override fun doStageAdded() {
            added++
        }

        override fun doStageRemoved() {
            removed++
        }
    }

    /**
     * A null texture with an explicit size still gives a rectangle for bounds and hit tests.
     */
    private fun solid(w: Float, h: Float) = Bitmap2(null).apply { setSize(w, h) }

    @Test
    fun childrenParentsAndStageEvents() {
        val stage = TestStage(TestRenderer())
        val a = Probe().apply { name = "a" }
        val b = Probe().apply { name = "b" }
        val leaf = solid(10f, 10f).apply { name = "leaf" }
        a.addChild(leaf)
        a.addChild(b)
        assertSame(a, leaf.parent)
        assertEquals(listOf(leaf, b), a.children)
        // A child is not on the stage until one of its ancestors is added to it.
        assertFalse(leaf.isOnStage)

        stage.addChild(a)
        assertSame(stage, leaf.stage)
        assertEquals(1, a.added)
        // Adding a to the stage also runs the hook of b, which is nested inside a.
        assertEquals(1, b.added)
        // deep = true searches below the direct children; b is a child of a, not of the stage.
        assertSame(b, stage.getChildByNameOrNull("b", deep = true))

        // moving b to the front: addChildAt on the same parent reorders
        a.addChildAt(b, 0)
        assertEquals(listOf(b, leaf), a.children)

        stage.removeChild(a)
        assertNull(a.parent)
        assertNull(leaf.stage)
        assertEquals(1, a.removed)
        assertEquals(1, b.removed)

        // adding to another parent takes the child from the old one
        val other = DisplayContainer()
        other.addChild(leaf)
        assertFalse(a.children.contains(leaf))
        // Disposing the leaf also detaches it from other, which leaves other empty.
        leaf.dispose()
        assertTrue(leaf.isDisposed)
        assertTrue(other.children.isEmpty())
    }

    @Test
    fun coordinatesBoundsAndHitTest() {
        val root = DisplayContainer()
        root.x = 100f
        root.y = 50f
        root.scaleX = 2f
        root.scaleY = 2f
        val box = solid(10f, 20f)
        box.pivotX = 5f
        box.pivotY = 10f
        box.x = 20f
        box.rotation = (PI / 2).toFloat()
        root.addChild(box)

        // the box's pivot sits at (20, 0) in root, (140, 50) on the stage
        val g = box.localToGlobal(Point2(5f, 10f))
        assertEquals(140f, g.x, 1e-4f)
        assertEquals(50f, g.y, 1e-4f)
        // a quarter turn clockwise: local +x points down
        val g2 = box.localToGlobal(Point2(6f, 10f))
        assertEquals(140f, g2.x, 1e-4f)
        // (6, 10) lies one unit to the right of the pivot. The quarter turn makes that one unit
        // down in root, and root's scale of 2 makes it 2 on the stage, giving 50 + 2 = 52.
        assertEquals(52f, g2.y, 1e-4f)
        val back = box.globalToLocal(g2)
        assertEquals(6f, back.x, 1e-4f)
        assertEquals(10f, back.y, 1e-4f)

        // Traced: the 10x20 rect spans x -5..5 and y -10..10 around the pivot. The quarter turn
        // makes it span x -10..10 and y -5..5, which in root is x 10..30 and y -5..5. Scaled and
        // shifted onto the stage, that is x 120..160 and y 40..60.
        val bounds = box.rectLocalToGlobal(Rect2(0f, 0f, 10f, 20f))
        assertEquals(120f, bounds.x, 1e-3f)
        assertEquals(40f, bounds.y, 1e-3f)
        assertEquals(40f, bounds.width, 1e-3f)
        assertEquals(20f, bounds.height, 1e-3f)

        assertTrue(box.globalHitTest(140f, 50f))
        // (140, 70) is 10 below the pivot in root, which is local x 15, past the box's width of
        // 10.
        assertFalse(box.globalHitTest(140f, 70f))
        // root has no area of its own; (125, 45) maps into the box at local (2.5, 17.5), so root
        // is hit through its child.
        assertTrue(root.globalHitTest(125f, 45f))

        // moving the parent moves the child's world position
        root.x = 0f
        // With root at x 0, the pivot lands at 0 + 2 * 20 = 40.
        assertEquals(40f, box.localToGlobal(Point2(5f, 10f)).x, 1e-4f)

        box.isVisible = false
        // (40, 50) is now the pivot, yet a hidden child makes root miss it.
        assertFalse(root.globalHitTest(40f, 50f))
        assertFalse(box.isWorldVisible)
        root.alpha = 0.5f
        box.alpha = 0.5f
        // worldAlpha multiplies the alphas down the chain: 0.5 * 0.5.
        assertEquals(0.25f, box.worldAlpha, 1e-6f)
    }

    @Test
    fun stageRoutesPressToInteractiveTarget() {
        val stage = TestStage(TestRenderer())
        // The button sits at (10, 10), and its 30x30 child covers stage points 10..40 on both
        // axes.
        val button = DisplayContainer().apply { isInteractive = true; x = 10f; y = 10f }
        button.addChild(solid(30f, 30f))
        stage.addChild(button)
        val got = ArrayList<Int>()
        button.onMotion.add { e -> got.add(e.action) }

        stage.dispatchRsEvent(RsMotionEvent(RsInputEvent.ACTION_DOWN, 20f, 20f), 0L)
        // the pressed target keeps the gesture even when the pointer leaves it
        stage.dispatchRsEvent(RsMotionEvent(RsInputEvent.ACTION_MOVE, 200f, 200f), 0L)
        stage.dispatchRsEvent(RsMotionEvent(RsInputEvent.ACTION_UP, 200f, 200f), 0L)
        // The recorded actions come in dispatch order: down, move and up. The move and up reach
        // the button even though they fall outside it.
        assertEquals(listOf(0, 2, 1), got)
        // hit is false again after the release.
        assertFalse(button.hit)

        // a press outside goes to the stage, not to the button
        stage.dispatchRsEvent(RsMotionEvent(RsInputEvent.ACTION_DOWN, 100f, 100f), 0L)
        assertEquals(3, got.size)
        // hitTest returns the deepest object under the point, the solid child, whose parent is the
        // button.
        assertSame(button, stage.eventDispatcher.hitTest(15f, 15f)?.parent)
    }
}
