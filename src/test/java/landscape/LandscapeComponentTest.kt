/*
 * Checks that a landscape component receives the engine's frame deltas only while it is active. A
 * small subclass records each delta it receives and exposes the active flag through a setter. The
 * renderer's ticker is ticked before activation, after activating twice, and after deactivating,
 * and each time the test checks how many deltas have arrived.
 */
package landscape

import app.thunder.ColorTransformHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.TestStage

/**
 * A landscape component follows the frames of its landscape's engine only while it is active,
 * and switching it on twice does not make it see a frame twice.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeComponentTest {
    /**
     * Records every frame delta it receives, in order.
     */
    class FrameCounter(context: ColorTransformHelper) : LandscapeComponent(context) {
        val deltas = ArrayList<Long>()

        fun switch(value: Boolean) {
            active = value
        }

        override fun onDeltaEvent(event: DeltaEvent) {
            // The delta is expected to be a Long here.
            deltas.add(event.delta as Long)
        }
    }

    @Test
    fun framesReachTheComponentOnlyWhileActive() {
        val renderer = TestRenderer()
        renderer.stage = TestStage(renderer)
        val context = ColorTransformHelper(renderer)
        val component = FrameCounter(context)
        // A new component is expected to start inactive and to take its stage from the context's
        // renderer.
        assertFalse(component.active)
        assertTrue(component.stage === renderer.stage)

        renderer.ticker.tick(16)
        assertTrue("inactive: no frames", component.deltas.isEmpty())

        component.switch(true)
        // Activating a second time must not subscribe again, so the two ticks below should add two
        // deltas, not four.
        component.switch(true)
        renderer.ticker.tick(16)
        renderer.ticker.tick(33)
        assertEquals(listOf(16L, 33L), component.deltas)

        component.switch(false)
        renderer.ticker.tick(16)
        // The 16 tick after deactivating is not recorded, so the count stays at 2.
        assertEquals(2, component.deltas.size)
    }
}
