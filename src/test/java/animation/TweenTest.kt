/*
 * Checks a tween that moves one property of a display container, its x or its alpha, from the
 * value it has at start to a target over a duration, with a linear interpolator. The first test
 * drives it by hand through tick in milliseconds and counts finish callbacks. The second lets
 * Robolectric's main looper clock drive it, and checks that stop freezes the value and that a new
 * start runs on to the target.
 */
package animation

import animation.interpolation.LinearInterpolator
import app.tween.TweenFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.DisplayContainer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TweenTest {
    @Test
    fun tweenInterpolatesOverItsDurationByTicks() {
        val dob = DisplayContainer()
        dob.x = 10f
        val tween = TweenFactory.xProperty(dob)
        tween.interpolator = LinearInterpolator()
        tween.duration = 200
        tween.setTarget(110f)
        var finished = 0
        tween.onFinish.add { finished++ }
        tween.start()
        tween.tick(50)
        // The value runs from 10 to 110 over 200 ms: after 50 ms it is 10 + 100 * 50 / 200 = 35,
        // and after 150 ms it is 85.
        assertEquals(35f, dob.x, 0.001f)
        tween.tick(100)
        assertEquals(85f, dob.x, 0.001f)
        tween.tick(100)
        assertEquals(110f, dob.x, 0f)
        assertFalse(tween.isRunning())
        assertEquals(1, finished)
    }

    @Test
    fun tweenRunsOnTheLooperClockAndStopKeepsTheValue() {
        val dob = DisplayContainer()
        val tween = TweenFactory.alphaProperty(dob)
        tween.interpolator = LinearInterpolator()
        tween.setDuration(320)
        tween.setTarget(0f)
        tween.start()
        ShadowLooper.idleMainLooper(160, TimeUnit.MILLISECONDS)
        assertEquals(0.5f, dob.alpha, 0.06f)
        tween.stop()
        val stoppedAt = dob.alpha
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(stoppedAt, dob.alpha, 0f)

        tween.start()
        assertTrue(tween.isRunning())
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        assertEquals(0f, dob.alpha, 0f)
        assertFalse(tween.isRunning())
    }
}
