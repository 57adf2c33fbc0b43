package teltebex

import astro.EarthPosition
import astro.SunCalculator
import color.ColorUtils
import gradient.GradientStop
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2
import app.thunder.TimeDelta
import color.ColorInterpolator
import color.LightSample
import interpolation.InterpolationStop
import v5.Tint
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.exp

/**
 * The sky of the moment for a landscape: where the sun stands (from the place and time, through
 * [SunCalculator]), the sun's colour and alpha, and the sky's gradient colours, which follow the
 * sun elevation and are washed to grey by overcast. [onChange] tells the sky's listeners after
 * each [update].
 */
class SkyModel(
    /** The moment the sky shows; [update] moves it to this sky's place and time (sun and moon). */
    val momentModel: MomentModel = MomentModel(),
) {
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

    /** The sky's size: the view's width, and its height from the top down to the horizon line. */
    val width: Float
        get() = viewWidth
    val height: Float
        get() = horizonY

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

    /**
     * Recomputes the sun and the moon for the current place and time and tells the listeners,
     * with a [RenderOptions] delta carrying the context's [contextDelta] (null: everything).
     */
    @JvmOverloads
    fun update(contextDelta: TimeDelta? = null) {
        calculator.setTime(time)
        val p = calculator.getSunPosition(position)
        elevation = p.elevation.toFloat()
        azimuth = p.azimuth.toFloat()
        momentModel.setMoment(position.latitude, position.longitude, time)
        momentModel.astro.getSunMoonState().sun.elevation = p.elevation
        momentModel.astro.getSunMoonState().sun.azimuth = p.azimuth
        val delta = RenderOptions()
        delta.all = contextDelta == null || contextDelta.all
        delta.contextDelta = contextDelta
        delta.sun = delta.all || contextDelta!!.time || contextDelta.light
        onChange.dispatch(DeltaEvent("change", delta))
    }

    /** The sun and moon of the moment. */
    val astro get() = momentModel.astro

    /** The sun's place in the view, into [p] (see [fillSunPoint]). */
    fun getSunPosition(p: Point2): Point2 {
        fillSunPoint(p)
        return p
    }

    /** The moon's place in the view, laid out like the sun's. */
    fun getMoonPosition(p: Point2): Point2 {
        val moon = astro.getSunMoonState().moon
        projectPoint(moon.azimuth.toFloat(), moon.elevation.toFloat(), p)
        return p
    }

    private fun projectPoint(azimuth: Float, elevation: Float, p: Point2) {
        val pixelsPerDegree = viewWidth / fieldOfView
        var d = azimuth - viewAzimuth
        if (d > 180) d -= 360
        if (d < -180) d += 360
        p.x = viewWidth / 2 + d * pixelsPerDegree
        p.y = horizonY - elevation * pixelsPerDegree
    }

    /** The moon disc's diameter in sky units. */
    fun getMoonSize(): Float = MOON_SIZE

    /** True while the moon's upper edge is below the horizon. */
    fun isMoonBelowHorizon(): Boolean {
        val e = astro.getSunMoonState().moon.elevation
        return e.isNaN() || e < -0.5
    }

    /** The moon's colour: white high up, yellowing toward the horizon. */
    fun getMoonTint(): Int {
        val e = astro.getSunMoonState().moon.elevation.toFloat()
        val low = ((10f - e) / 10f).coerceIn(0f, 1f)
        return ColorUtils.mix(0xffffff, MOON_LOW_TINT, low) and 0xffffff
    }

    /** The sun's elevation (degrees) at this sky's place at [time]. */
    fun getSunAngle(time: Long): Float {
        val c = SunCalculator()
        c.setTime(time)
        return c.getSunPosition(position).elevation.toFloat()
    }

    /** The daylight colour (0xRRGGBB) when the sun stands at [elevation] degrees, dimmed by overcast. */
    fun getLightColorAt(elevation: Float): Int = lightColorAt(elevation)

    private fun lightColorAt(elevation: Float): Int {
        val c = (lightColors.evaluate(elevation) as Int) and 0xffffff
        return if (overcast == 0f) c else ColorUtils.mix(c, ColorUtils.multiply(c, 0.7f), overcast)
    }

    /** The light colours by sun elevation, read with get(elevation). */
    fun getLightColors(): LightColors = lightColors

    private val lightColors = LightColors()

    /** True when clouds cover the whole sky, so nothing above them is seen. */
    fun isCovered(): Boolean = overcast >= 1f

    private val atmosphere = Atmosphere()

    fun getAtmosphere(): Atmosphere = atmosphere

    private val light = SkyLight()

    fun getLight(): SkyLight = light

    val skyColors = SkyColors()

    val haze = Haze()

    /**
     * The air between the viewer and a thing in the sky: the lower it stands (the nearer to the
     * horizon), the more it takes the horizon's colour; overcast thickens it.
     */
    inner class Atmosphere {
        fun findTint(y: Float, out: Tint): Tint {
            val height = (horizonY - y) / horizonY.coerceAtLeast(1f)
            val low = (1f - height / 0.5f).coerceIn(0f, 1f)
            val amount = low * low * (0.5f + 0.5f * overcast)
            return out.set(getSkyColor(255f), amount)
        }
    }

    /**
     * The sunlight that still reaches things high in the sky when the ground is already in
     * shadow: at sunset and dawn (sun from 10 degrees up to 6 below), more the higher they are.
     */
    inner class SkyLight {
        fun sample(y: Float, out: LightSample): LightSample {
            val e = elevation
            val twilight = if (e > 0f) (1f - e / 10f) else (1f + e / 6f)
            val height = ((horizonY - y) / horizonY.coerceAtLeast(1f)).coerceIn(0f, 1f)
            out.intensity = (twilight.coerceIn(0f, 1f) * (0.5f + 0.5f * height) * getVisibilityFactor())
            out.color = getSunColor()
            return out
        }
    }

    /** The colours clouds take in the light of the moment. */
    inner class SkyColors {
        /** Lit side of a cloud: the light colour of the sun elevation. */
        fun cloudColor(): Int = lightColorAt(elevation)

        /** A grey overcast deck in the same light. */
        fun overcastColor(): Int = ColorUtils.mix(0, lightColorAt(elevation), 0.68f) and 0xffffff

        /** The overcast deck's colour, as the palette's flat fill for a covered sky. */
        val overcastColor: Int
            get() = overcastColor()
    }

    /**
     * The haze of the air: its [color] is the horizon's, its alpha grows with the distance
     * (metres), faster under overcast.
     */
    inner class Haze {
        val color: Int
            get() = getSkyColor(255f)

        /** Share of haze in front of a thing [distance] metres away. */
        fun alphaAt(distance: Float): Float {
            val visibility = HAZE_VISIBILITY * (1f - 0.8f * overcast)
            return (1f - exp(-distance / visibility))
        }

        /** The colour of a lit thing [distance] metres away, seen through the haze. */
        fun colorAt(distance: Float): Int = ColorUtils.mix(lightColorAt(elevation), color, alphaAt(distance)) and 0xffffff
    }

    /**
     * The daylight colour by sun elevation (degrees): night blue below -18, twilight, a warm low
     * sun, white by day.
     */
    class LightColors : ColorInterpolator(
        arrayOf(
            InterpolationStop(-18f, 0x0a0c16),
            InterpolationStop(-12f, 0x1c2238),
            InterpolationStop(-6f, 0x4a4c72),
            InterpolationStop(0f, 0xd08a66),
            InterpolationStop(5f, 0xffd2a8),
            InterpolationStop(15f, 0xffffff),
        )
    ) {
        operator fun get(elevation: Float): Any = evaluate(elevation)
    }

    fun getSunElevation(): Float = elevation

    /**
     * How far (sky units) the clouds have drifted with the wind by this sky's time: wind speed
     * (m/s) times the seconds of the day, scaled down, wrapping every 2048 units; NaN while the
     * wind is not known.
     */
    fun cloudOffset(): Float {
        val wind = momentModel.weather.wind.speed.getValue()
        if (wind.isNaN()) return Float.NaN
        val seconds = (time / 1000L) % 86400L
        return ((seconds * wind * CLOUD_DRIFT) % 2048f)
    }

    fun getSunAzimuth(): Float = azimuth

    /** The sun counts as visible from a degree below the horizon, unless the sky is fully overcast. */
    fun isSunVisible(): Boolean = elevation > -1f && overcast < 1f

    /** How much of the sun gets through the clouds. */
    fun getVisibilityFactor(): Float = 1f - overcast

    fun getSunAlpha(): Float = alphaRamp.evaluate(elevation) as Float

    fun getSunColor(): Int = (sunRamp.evaluate(elevation) as Int) and 0xffffff

    /** The sun disc's diameter in sky units. */
    fun getSunSize(): Float = SUN_SIZE

    /** Landscape units per sky unit: the global scale of the landscape view showing this sky, which sets it. */
    var landscapeScale: () -> Float = { 1f }

    fun getScale(): Float = landscapeScale()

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

    /** The sky's colour at [position] of its height, 0 (zenith) to 0xff (horizon). */
    fun getColor(position: Int): Int = getSkyColor(position.toFloat())

    companion object {
        const val SUN_SIZE = 40f
        const val MOON_SIZE = 32f
        const val MOON_LOW_TINT = 0xffdca0
        /** Metres at which the clear air hides 63% of a thing. */
        const val HAZE_VISIBILITY = 20000f
        /** Sky units the clouds drift per metre of wind. */
        const val CLOUD_DRIFT = 0.05f

        /** The atmosphere's share on the sun disc: eased, so a thin haze barely shows on it. */
        @JvmStatic
        fun adjustTintAmount(amount: Float): Float = amount * amount
    }
}
