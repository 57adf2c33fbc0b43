package teltebex

import color.ColorInterpolator
import gradient.GradientInterpolator
import gradient.GradientStop
import interpolation.FloatInterpolator
import interpolation.InterpolationStop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * The ramps: the end values hold beyond the first and last stops, a stop's key gives its value,
 * and between stops values (floats, each colour channel, whole gradients) move linearly.
 */
class RampsTest {
    private fun f(ramp: FloatInterpolator, key: Float) = ramp.evaluate(key) as Float
    private fun c(ramp: ColorInterpolator, key: Float) = ramp.evaluate(key) as Int

    @Test
    fun floatRampsClampAtTheEndsAndAreLinearBetweenStops() {
        val alpha = AlphaRamp()
        assertEquals(0f, f(alpha, -40f), 1e-6f)
        assertEquals(0f, f(alpha, -1f), 1e-6f)
        assertEquals(0.4f, f(alpha, -0.5f), 1e-6f)
        assertEquals(0.8f, f(alpha, 0f), 1e-6f)
        assertEquals(0.9f, f(alpha, 12.5f), 1e-6f)
        assertEquals(1f, f(alpha, 90f), 1e-6f)

        // Two stops with one value hold it between them.
        val opacity = OpacityRamp()
        assertEquals(0.8f, f(opacity, 1f), 1e-6f)
        assertEquals(0.8f, f(opacity, 3f), 1e-6f)
        assertEquals(0.9f, f(opacity, 6.25f), 1e-6f)

        val soft = SoftRamp()
        assertEquals(1.25f, f(soft, -20f), 1e-6f)
        assertEquals(1.2f, f(soft, -4f), 1e-6f)
        assertEquals(0.825f, f(soft, 6.5f), 1e-6f)

        // Stops given out of order are sorted by key.
        val unsorted = FloatInterpolator(arrayOf(InterpolationStop(10f, 1f), InterpolationStop(0f, 0f)))
        assertEquals(0.25f, f(unsorted, 2.5f), 1e-6f)
        assertEquals(1f, f(unsorted, 11f), 1e-6f)
    }

    @Test
    fun colourRampsMoveEachChannelOnItsOwn() {
        val shade = ShadeRamp()
        assertEquals(0x202020, c(shade, -30f))
        assertEquals(0x303030, c(shade, -8.5f))
        assertEquals(0x404040, c(shade, -5f))
        assertEquals(11322326, c(shade, 5f))
        assertEquals(11322326, c(shade, 50f))

        val heat = HeatRamp()
        // ff f3 9a -> ff f7 b8, half way: ff f5 a9.
        assertEquals(0xfff5a9, c(heat, 3.25f))
        assertEquals(0xffffff, c(heat, 18f))

        // Channels are independent and round to nearest; alpha moves too.
        val ramp = ColorInterpolator(arrayOf(InterpolationStop(0f, 0x0000ff00), InterpolationStop(1f, -0x1000000 or 0x0000ff)))
        assertEquals(0x80008080.toInt(), c(ramp, 0.5f))
        assertEquals(0x4000bf40, c(ramp, 0.25f))
    }

    @Test
    fun gradientRampsMixTheGradientsAtEveryPositionEitherHas() {
        val a = listOf(GradientStop(0x000000, 0f), GradientStop(0xffffff, 255f))
        val b = listOf(GradientStop(0x0000ff, 0f), GradientStop(0x0000ff, 100f), GradientStop(0xff0000, 255f))
        val ramp = GradientInterpolator(arrayOf(InterpolationStop(0f, a), InterpolationStop(10f, b)))

        assertSame(a, ramp.evaluate(-3f))
        assertSame(b, ramp.evaluate(10f))

        @Suppress("UNCHECKED_CAST")
        val mid = ramp.evaluate(5f) as List<GradientStop>
        assertEquals(listOf(0f, 100f, 255f), mid.map { it.position })
        // At 100 the first gradient is 0x646464, the second 0x0000ff.
        assertEquals(listOf(0x000080, 0x3232b2, 0xff8080), mid.map { it.color })

        // Sampling a gradient holds its end colours outside it.
        val inner = listOf(GradientStop(0x102030, 50f), GradientStop(0x305070, 150f))
        assertEquals(0x102030, GradientInterpolator.sample(inner, 0f).color)
        assertEquals(0x203850, GradientInterpolator.sample(inner, 100f).color)
        assertEquals(0x305070, GradientInterpolator.sample(inner, 255f).color)

        // The sky's stops are keyed -15 .. 25; the palette ramp follows the sky's horizon colour.
        val sky = SkyPaletteRamp()
        assertEquals(listOf(-15f, -8f, -6f, -1f, 3f, 6f, 25f), sky.stops.map { it.key })
        val palette = PaletteRamp()
        assertEquals(16094051, palette.evaluate(3f))
        assertEquals(9492735, palette.evaluate(40f))
    }
}
