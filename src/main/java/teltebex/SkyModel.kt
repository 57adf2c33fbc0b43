package teltebex

import astro.EarthPosition
import astro.SunCalculator
import color.ColorUtils
import gradient.GradientStop
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2

/**
 * The sky of the moment for a landscape: where the sun stands (from the place and time, through
 * [SunCalculator]), the sun's colour and alpha, and the sky's gradient colours, which follow the
 * sun elevation and are washed to grey by overcast. [onChange] tells the sky's listeners after
 * each [update].
 */
class SkyModel {
    val onChange = Signal<DeltaEvent>()

    var position = EarthPosition(51.5, 0.0)
        private set
    var time = 0L
        private set

    /** Overcast share, 0 (clear) to 1 (fully overcast). */
    var overcast = 0f
        private set

    /** Screen geometry the sun point is laid out in: view width, horizon line and field of view (degrees). */
    var viewWidth = 1000f
    var horizonY = 500f
    var fieldOfView = 90f
    /** Compass direction (degrees) the landscape looks to. */
    var viewAzimuth = 180f

    private val calculator = SunCalculator()
    private var elevation = 0f
    private var azimuth = 180f
    private val skyRamp = SkyPaletteRamp()
    private val sunRamp = HeatRamp()
    private val alphaRamp = OpacityRamp()

    fun setPlace(position: EarthPosition) {
        this.position = position
    }

    fun setTime(time: Long) {
        this.time = time
    }

    fun setOvercast(value: Float) {
        overcast = value.coerceIn(0f, 1f)
    }

    /** Recomputes the sun for the current place and time and tells the listeners. */
    fun update() {
        calculator.setTime(time)
        val p = calculator.getSunPosition(position)
        elevation = p.elevation.toFloat()
        azimuth = p.azimuth.toFloat()
        onChange.dispatch(DeltaEvent("change", this))
    }

    fun getSunElevation(): Float = elevation

    fun getSunAzimuth(): Float = azimuth

    /** The sun counts as visible from a degree below the horizon, unless the sky is fully overcast. */
    fun isSunVisible(): Boolean = elevation > -1f && overcast < 1f

    /** How much of the sun gets through the clouds. */
    fun getVisibilityFactor(): Float = 1f - overcast

    fun getSunAlpha(): Float = alphaRamp.evaluate(elevation) as Float

    fun getSunColor(): Int = (sunRamp.evaluate(elevation) as Int) and 0xffffff

    /** The sun disc's diameter in sky units. */
    fun getSunSize(): Float = SUN_SIZE

    fun getScale(): Float = 1f

    /** The sun's place in the view: x from the azimuth across the field of view, y above the horizon by the elevation. */
    fun fillSunPoint(p: Point2) {
        val pixelsPerDegree = viewWidth / fieldOfView
        var d = azimuth - viewAzimuth
        if (d > 180) d -= 360
        if (d < -180) d += 360
        p.x = viewWidth / 2 + d * pixelsPerDegree
        p.y = horizonY - elevation * pixelsPerDegree
    }

    /**
     * The sky's colour at [position] of its height, 0 at the zenith to 255 at the horizon, for the
     * current sun elevation; overcast moves it toward the grey of the same brightness.
     */
    @Suppress("UNCHECKED_CAST")
    fun getSkyColor(position: Float): Int {
        val stops = skyRamp.evaluate(elevation) as List<GradientStop>
        val c = gradient.GradientInterpolator.sample(stops, position).color
        if (overcast == 0f) return c
        val r = c shr 16 and 0xff
        val g = c shr 8 and 0xff
        val b = c and 0xff
        val l = (r * 0.3f + g * 0.59f + b * 0.11f).toInt()
        return ColorUtils.mix(c, (l shl 16) or (l shl 8) or l, overcast)
    }

    /** Night from civil dusk on: the sun more than 6 degrees below the horizon. */
    fun isNight(): Boolean = elevation < -6f

    /** The sky's colour at the horizon. */
    fun getColor(): Int = getSkyColor(255f)

    companion object {
        const val SUN_SIZE = 40f
    }
}
