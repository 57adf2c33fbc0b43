package app.thunder

import astro.EarthPosition
import color.ColorUtils
import kotlin.math.exp
import kotlin.math.sin
import landscape.LandscapeRegistry
import landscape.LandscapeView
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.time.Moment
import color.ColorTransforms
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel
import audio.Metrics
import audio.SpriteRenderer
import font.ShadowFilter
import teltebex.SkyModel
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.model.location.moment.MomentDay
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.gl.landscape.context.ForecastInfo
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

/**
 * The landscape's context: the renderer and stage it is drawn on, the moment it shows (time,
 * place, season, weather), the sky and light that follow from them, and the display settings
 * (mode, parallax, insets). Changes are gathered and told to the landscape by [apply], through
 * [onChange], with a [TimeDelta] saying what changed; the parts get it in their onUpdate.
 * It also colours the parts' sprites for the light of the moment ([applyTransform]).
 */
open class ColorTransformHelper @JvmOverloads constructor(
    val renderer: MpPixiRenderer,
    val momentModel: MomentModel = MomentModel(),
) {
    val stage: PixiStage
        get() = renderer.stage

    /** Height kept clear at the landscape's bottom (the wallpaper's panels and monitor). */
    var bottomInset = 0f

    /** The pixel density and dpi the landscape is drawn for (set by the screen). */
    private var densityValue = 0f
    private var dpiValue = 0

    fun getDensity(): Float = densityValue

    fun setDensity(value: Float) {
        densityValue = value
    }

    fun getDpi(): Int = dpiValue

    fun setDpi(value: Int) {
        dpiValue = value
    }

    init {
        momentModel.renderer = renderer
    }

    /** The landscape's sound settings, when its owner gives them. */
    var soundSettings: sound.SoundSettings? = null
        private set

    constructor(renderer: MpPixiRenderer, momentModel: MomentModel, soundSettings: sound.SoundSettings) : this(renderer, momentModel) {
        this.soundSettings = soundSettings
    }

    /** The engine that drives the landscape's frames; its ticker ticks once a frame. */
    val engine: MpPixiRenderer
        get() = renderer

    /** The landscape's sound manager. */
    val metrics: Metrics by lazy { Metrics() }

    /** The time the landscape shows, live or picked; the clock widgets follow it. */
    val moment: Moment
        get() = momentModel.momentController.moment

    /** The GL context the landscape is drawn in (its renderer), with the frame ticker. */
    val context: MpPixiRenderer
        get() = renderer

    /** The renderer that hosts the landscape: its frame ticker and animation setting. */
    val host: MpPixiRenderer
        get() = renderer

    val light = LandscapeLight()

    /** The light of the moment (see [light]). */
    val lightModel: LandscapeLight
        get() = light
    val sky = SkyModel(momentModel)

    /** Dispatched by [apply] with a DeltaEvent whose delta is the [TimeDelta] of the changes. */
    val onChange = Signal<Event?>()

    /** The calendar of the place shown: its notable dates (kinds as the location info gives them). */
    inner class DayInfo {
        /** The season shown ("summer", "winter", ...). */
        fun getSeasonId(): String = season

        fun isNotableDate(kind: Int): Boolean {
            val info = landscapeLocationInfo() ?: return false
            return info.isNotableDate(moment.getLocalTimeMs(), kind)
        }
    }

    @get:JvmName("calendarValue")
    val calendar = DayInfo()

    fun getCalendar(): DayInfo = calendar

    fun getDayInfo(): DayInfo = calendar

    /** The day of the place shown: its notable dates and season. */
    fun getDay(): DayInfo = calendar

    /** Seasonal and holiday decorations may show (the "have fun" option). */
    fun isSeasonal(): Boolean = haveFun

    private fun landscapeLocationInfo(): yo.lib.mp.model.location.LocationInfo? =
        try {
            momentModel.location.info
        } catch (e: UninitializedPropertyAccessException) {
            null
        }

    /** Day or night at the place shown. */
    inner class DayNight {
        val isNight: Boolean
            get() = sky.isNight()
    }

    val dayNight = DayNight()

    /** The season of the landscape (getSeasonId: "summer", "winter", "naked", ...). */
    inner class SeasonInfo {
        fun getSeasonId(): String = season
    }

    private val seasonInfo = SeasonInfo()

    fun getSeasonInfo(): SeasonInfo = seasonInfo

    /** Whether the egg hunt may show in this context (the host turns it off where it has no place). */
    var pelsaLixAllowed = true

    fun isPelsaLixAllowed(): Boolean = pelsaLixAllowed

    /** The landscape shown in this context (set when it loads). */
    lateinit var landscape: LandscapeView

    /** The landscape shown ([landscape]). */
    val landscapeView: LandscapeView
        get() = landscape

    /** The landscape shown, as the view the actors are placed in. */
    val view: LandscapeView
        get() = landscape

    /** The context's changes (as [onChange]) for functions added with listen(). */
    val eventDispatcher = rs.lib.mp.event.FunctionSignal<DeltaEvent?>()

    private val changeRelay = rs.lib.mp.event.EventListener<Event?> {
        if (eventDispatcher.hasListeners()) eventDispatcher.dispatch(it as? DeltaEvent)
    }

    init {
        onChange.add(changeRelay)
    }

    /** [onChange], as the actors name it. */
    val deltaSignal: Signal<Event?>
        get() = onChange

    /** The landscapes built into the program, by id. */
    var landscapeRegistry = LandscapeRegistry.builtIn()

    /** Makes the view of a photo landscape from its URL (a file, content or remote landscape). */
    var photoLandscapeFactory: ((String) -> LandscapeView)? = { app.landscape.photo.PhotoLandscape(it) }

    fun requireRenderer(): MpPixiRenderer = renderer

    /** The egg hunt the landscapes take part in. */
    val pelsaLix: PelsaLixModel
        get() = YoModel.pelsaLix

    /** The model of the landscape's stage: this context, with its light. */
    val stageModel: ColorTransformHelper
        get() = this

    /** The colour transform of the landscape's light now (the ground, close by). */
    val colorTransform: FloatArray
        get() = ColorTransforms.create().also { computeColorTransform(it, 0f) }

    /** The smallest height (px) the landscape is fitted to, however small its view. */
    private var minViewHeight = 0f

    fun getMinHeight(): Float = minViewHeight

    fun setMinHeight(value: Float) {
        minViewHeight = value
    }

    /** Display mode of the landscape (4 = wallpaper-like cover fit). */
    var mode = 0

    /**
     * The drawing quality the host asks for; [QUALITY_LOW] (weak devices, previews) makes the
     * views drop their costly effects.
     */
    var quality = 0
    var parallaxEnabled = false
        set(value) {
            if (field == value) return
            field = value
            // Parts learn of it with the next apply(), as TimeDelta.parallax.
            pending.parallax = true
            hasPending = true
        }
    /** Pixels covered at the bottom of the screen (e.g. by a panel), left out of the fit. */
    @JvmField
    var verticalInset = 0f

    /** Season id: "spring", "summer", "autumn", "winter" or "naked" (late autumn). */
    var season = "summer"
        private set

    private var pending = LandscapeContextDelta()
    private var hasPending = false

    /** The forecast's place on the time bar; a change is told as LandscapeContextDelta.forecast. */
    val forecastInfo = ForecastInfo {
        pending.forecast = true
        hasPending = true
    }

    /** Climate of the place shown (see ClimateUtil); null for the default climate. */
    var climateId: String? = null

    fun isParallaxEnabled(): Boolean = parallaxEnabled

    fun getVerticalInset(): Float = verticalInset

    fun getWeather(): MomentWeather = momentModel.weather

    /**
     * The wind of the moment, m/s (negative: blowing to the left); 0 while unknown. Its sign follows
     * the direction it blows from as the sky lays the compass out (east on the left when the view
     * looks south): a wind from the right-hand side blows to the left. An unknown or variable
     * direction leaves it positive.
     */
    val windSpeed: Float
        get() {
            val wind = getWeather().wind
            val speed = wind.speed.getValue().let { if (it.isNaN()) 0f else it }
            return if (sin(Math.toRadians((wind.direction.value - sky.viewAzimuth).toDouble())) > 0) -speed else speed
        }

    /** The wind now (m/s, signed by direction; 0 when unknown). */
    fun getWind(): Float = windSpeed

    fun windSpeed(): Float = windSpeed

    /** The landscape's clock: it runs while the landscape plays. */
    val timer = PlayTimer()

    inner class PlayTimer {
        fun isRunning(): Boolean = play
    }

    /** Whether the sun is up. */
    val isDaytime: Boolean
        get() = sky.getSunElevation() > 0f

    /** The moment model as the sky parts read it. */
    val model: MomentModel
        get() = momentModel

    /** The sun and moon of the moment. */
    fun getAstro() = momentModel.astro

    /** The sun and moon of the moment, as the scene parts read them. */
    @get:JvmName("astroValue")
    val astro: yo.lib.mp.model.location.moment.MomentAstro
        get() = momentModel.astro

    /** The weather of the moment. */
    @get:JvmName("weatherValue")
    val weather: MomentWeather
        get() = momentModel.weather

    /** The location the moment is at. */
    val location: yo.lib.mp.model.location.Location
        @JvmName("locationValue") get() = momentModel.location

    fun getLocation(): yo.lib.mp.model.location.Location = location

    /** The time the landscape shows (its moment), which daily schedules follow. */
    val timeline: rs.lib.mp.time.Moment
        get() = momentModel.moment

    /** The light of the moment: whether lamps are on. */
    val settings: LandscapeLight
        get() = light

    /** The context is in use (not disposed). */
    fun isActive(): Boolean = !disposed

    private val ownSounds: SpriteRenderer by lazy { SpriteRenderer(metrics) }

    /**
     * The landscape's pool of short sounds ([soundManager]); without a sound context, a pool of
     * the context's own sound manager that plays only while the landscape plays.
     */
    @JvmName("soundManagerOrNull")
    fun getSoundManager(): SpriteRenderer? = soundManager ?: ownSounds.also { it.setPlay(play && !disposed) }

    /** The sky's look (light colours by sun elevation). */
    val appearance: SkyModel
        get() = sky

    /** The colours of the sky of the moment (the overcast deck's among them). */
    val palette: SkyModel.SkyColors
        get() = sky.skyColors

    /** The moment model under the name the weather readers use. */
    val weatherModel: MomentModel
        get() = momentModel

    /** The landscape's sounds; null for a landscape that plays none. */
    var soundContext: SoundContext? = null

    private var snowMask = true

    /** Snow is masked onto the landscape (off while its horizon is being set). */
    fun getSnowMask(): Boolean = snowMask

    fun setSnowMask(value: Boolean) {
        if (snowMask == value) return
        snowMask = value
        invalidate()
    }

    /**
     * Dispatched once a frame, as the engine's ticker ticks, with a DeltaEvent whose delta is the
     * time since the last frame (ms, a Long).
     */
    val enterFrame = Signal<DeltaEvent?>()

    private val tickListener = rs.lib.mp.event.EventListener<Long> { dt -> enterFrame.dispatch(DeltaEvent("enterFrame", dt)) }

    /** The egg hunt turned on or off: all is recomputed, so that the parts show or hide its eggs. */
    private val pelsaLixListener = rs.lib.mp.event.EventListener<Any?> { invalidate() }

    /** Set while the sky recomputes, which moves the moment model to the sky's place and time. */
    private var applying = false

    /**
     * While its moment model follows a location (the main screen's), the context shows that place,
     * its moment and its weather: each change of the model is applied, on the landscape's thread.
     */
    private val momentListener = rs.lib.mp.event.EventListener<Any?> {
        if (momentModel.isEnabled() && !applying) renderer.threadController.runOrPost { followMoment() }
    }

    private fun followMoment() {
        if (disposed || applying) return
        momentModel.location.info?.getEarthPosition()?.let { if (it != sky.position) setPlace(it) }
        setTime(momentModel.moment.getGmt())
        // the place's own season (its properties), else its date's
        val month = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).also { it.timeInMillis = sky.time }.get(java.util.Calendar.MONTH)
        setSeason(momentModel.location.info?.seasonId ?: MomentDay.seasonOf(month, sky.position.latitude < 0))
        pending.weather = true
        hasPending = true
        apply()
    }

    init {
        renderer.ticker.onTick.add(tickListener)
        pelsaLix.onEnabledChange.add(pelsaLixListener)
        momentModel.onChange.add(momentListener)
        momentListener.onEvent(null)
    }

    /** The text styles of the landscape's signs and labels, from the stage's UI skin. */
    var defaultStyle: ShadowFilter? = null
    var smallStyle: ShadowFilter? = null

    /** Whether the landscape may show its playful extras (the "have fun" option). */
    var haveFun = true
        private set

    /** The share (percent) of a photo the sky mask of medium confidence may cover. */
    var medMaskPercent = 0

    fun applyHaveFun(value: Boolean) {
        if (haveFun == value) return
        haveFun = value
        invalidateAll()
        apply()
    }

    /** Photo landscapes move with the device's tilt ("magic parallax") only while this is on. */
    fun applyMagicParallax(value: Boolean) {
        parallaxEnabled = value
    }

    private var disposed = false

    fun isDisposed(): Boolean = disposed

    /** Lets go of the renderer's ticker and of all listeners; the context is not used again. */
    fun dispose() {
        if (disposed) return
        disposed = true
        renderer.ticker.onTick.remove(tickListener)
        pelsaLix.onEnabledChange.remove(pelsaLixListener)
        momentModel.onChange.remove(momentListener)
        setPlay(false)
        if (thunderModel.isInitialized()) thunder.dispose()
        soundContext?.dispose()
        soundContext = null
        enterFrame.clear()
        onChange.clear()
        onFlash.clear()
        playChange.clear()
    }

    /** The thunderstorm of the moment: its bolts' events, made on first use; it follows each change of the weather. */
    private val thunderModel = lazy { ThunderModel(this).also { t -> onChange.add(EventListener<Event?> { e -> t.onUpdate(e as DeltaEvent?) }) } }
    val thunder: ThunderModel by thunderModel

    private var play = false
    private val playChange = Signal<DeltaEvent?>()

    /** Whether the landscape plays (animates); its actors follow it. */
    fun isPlay(): Boolean = play

    /** The context's run state: active while it plays and is not disposed. */
    val state = RunState()

    inner class RunState {
        fun isActive(): Boolean = this@ColorTransformHelper.isActive() && isPlay()
    }

    /** The day's schedule of the landscape's creatures: idle (they rest) while it is not daytime. */
    val schedule = DaySchedule()

    inner class DaySchedule {
        fun isIdle(): Boolean = !isDaytime
    }

    /** Dispatched with a DeltaEvent whose delta is the new play state (a Boolean). */
    fun getOnPlayChange(): Signal<DeltaEvent?> = playChange

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        soundContext?.setPaused(!value)
        playChange.dispatch(DeltaEvent("playChange", value))
    }

    /** Dispatched when the lightning flash level changes, so the parts re-apply their light. */
    val onFlash = Signal<Any?>()

    fun onFlashChange() {
        onFlash.dispatch(null)
    }

    fun setTime(time: Long) {
        if (sky.time == time) return
        // Hours and days of the place's mean solar time (longitude / 15 hours from GMT).
        val offset = (sky.position.longitude / 15.0 * HOUR_MS).toLong()
        val oldHour = Math.floorDiv(sky.time + offset, HOUR_MS)
        val newHour = Math.floorDiv(time + offset, HOUR_MS)
        if (oldHour != newHour) pending.hourChanged = true
        if (Math.floorDiv(oldHour, 24L) != Math.floorDiv(newHour, 24L)) {
            pending.dayChanged = true
            pending.dateChanged = true
        }
        sky.setTime(time)
        pending.time = true
        pending.light = true
        hasPending = true
    }

    fun setPlace(position: EarthPosition) {
        sky.setPlace(position)
        // Another place has another day and hour.
        pending.hourChanged = true
        pending.dayChanged = true
        pending.dateChanged = true
        pending.time = true
        pending.light = true
        hasPending = true
    }

    fun setSeason(value: String) {
        if (season == value) return
        season = value
        pending.season = true
        hasPending = true
    }

    /** Takes the weather's values; the clouds (percent) make the sky's overcast. */
    fun setWeather(value: MomentWeather) {
        momentModel.weather.copyFrom(value)
        pending.weather = true
        pending.light = true
        hasPending = true
    }

    /** Marks everything changed, as for the first update of a landscape. */
    fun invalidateAll() {
        pending.all = true
        hasPending = true
    }

    /** Recomputes everything now (after the moment was moved outside [apply]'s watch). */
    fun invalidate() {
        invalidateAll()
        apply()
    }

    /**
     * Recomputes the sky and light for the gathered changes and tells the listeners; does nothing
     * when nothing changed.
     */
    fun apply() {
        if (!hasPending) return
        val delta = pending
        pending = LandscapeContextDelta()
        hasPending = false
        sky.setOvercast(getWeather().sky.overcastTransitionPhase)
        applying = true
        try {
            sky.update(delta)
        } finally {
            applying = false
        }
        light.ambient = computeAmbient()
        light.on = sky.isNight()
        onChange.dispatch(DeltaEvent("change", delta))
    }

    private fun computeAmbient(): Int {
        val e = sky.getSunElevation()
        // Full light from 10 degrees up, night light from 12 degrees down, and a dimmer day under
        // overcast.
        val day = ((e + 12f) / 22f).coerceIn(0f, 1f)
        var c = ColorUtils.mix(NIGHT_LIGHT, 0xffffff, day)
        c = ColorUtils.mix(c, 0x9a9a9a, sky.overcast * day * 0.6f)
        return c and 0xffffff
    }

    /**
     * Fills the colour transform [ct] (multipliers r, g, b, a, then offsets) for a sprite of the
     * material [color] lit by the light of the moment. [dayNight] is how much the sprite follows
     * the day-night light, 0 (self-lit) to 1 (fully); "light" marks a light source, always self-lit.
     */
    fun applyTransform(ct: FloatArray, dayNight: Float, color: String) {
        val follow = if (color == "light") 0f else dayNight.coerceIn(0f, 1f)
        val a = light.ambient
        val r = (a shr 16 and 0xff) / 255f
        val g = (a shr 8 and 0xff) / 255f
        val b = (a and 0xff) / 255f
        ct[0] = 1f + (r - 1f) * follow
        ct[1] = 1f + (g - 1f) * follow
        ct[2] = 1f + (b - 1f) * follow
        ct[3] = 1f
        for (i in 4 until 8) ct[i] = 0f
        if (color == "snow") {
            // snow is white, whatever its picture's colour, in the light (with some glow at night)
            for (i in 0 until 3) {
                ct[i + 4] = ct[i] + (1f - ct[i]) * 0.25f
                ct[i] = 0f
            }
        }
    }

    /**
     * Fills [ct] for a sprite of [material] standing [distance] meters away: lit by the ambient
     * light of the moment (a "light" is self-lit, "snow" keeps some glow at night), and fading into
     * the horizon's sky colour with distance, the more so under overcast.
     */
    fun updateColorTransform(ct: FloatArray, distance: Float) = computeColorTransform(ct, distance)

    fun updateColorTransform(ct: FloatArray, distance: Float, material: String) =
        computeColorTransform(ct, distance, material)

    /** The area the landscape is shown in: the renderer's viewport, pixels. */
    val viewport: rs.lib.mp.pixi.Rect2
        get() = rs.lib.mp.pixi.Rect2(0f, 0f, renderer.viewportWidth.toFloat(), renderer.viewportHeight.toFloat())

    /** The thread the landscape's renderer runs on. */
    fun getThreadController(): rs.lib.mp.thread.ThreadController = renderer.threadController

    /** The short sounds of the landscape's actors (see [soundManager]); null when it plays none. */
    val audio: audio.SpriteRenderer?
        get() = soundManager

    fun transformColor(ct: FloatArray, distance: Float) = computeColorTransform(ct, distance)

    /** The context is in use: not disposed. */
    fun isEnabled(): Boolean = !disposed

    /** The same signal as [onChange]: a DeltaEvent with the LandscapeContextDelta of the changes. */
    @Suppress("UNCHECKED_CAST")
    val deltaEvent: Signal<Any?>
        get() = onChange as Signal<Any?>

    private var soundPool: SpriteRenderer? = null

    /** Plays the landscape's short sounds; null while the landscape plays no sounds. */
    val spriteRenderer: SpriteRenderer?
        get() {
            val sc = soundContext ?: return null
            val pool = soundPool
            if (pool != null && pool.manager === sc.soundManager && !pool.isDisposed) return pool
            return SpriteRenderer(sc.soundManager).also {
                soundPool = it
                sc.addPool(it)
            }
        }

    @JvmOverloads
    fun computeColorTransform(ct: FloatArray, distance: Float, material: String = "ground") {
        applyTransform(ct, 1f, material)
        if (distance.isNaN() || distance <= 0f) return
        val haze = (1f - exp(-distance / (HAZE_DISTANCE * (1f - 0.6f * sky.overcast)))).coerceIn(0f, 1f)
        val c = sky.getSkyColor(255f)
        val rgb = floatArrayOf((c shr 16 and 0xff) / 255f, (c shr 8 and 0xff) / 255f, (c and 0xff) / 255f)
        for (i in 0 until 3) {
            ct[i] = ct[i] * (1f - haze)
            ct[i + 4] = ct[i + 4] * (1f - haze) + rgb[i] * haze
        }
    }

    /** As [computeColorTransform], for a sprite tinted [color] (rgb): the channels are multiplied by it. */
    fun computeColorTransform(ct: FloatArray, distance: Float, material: String, color: Int) {
        computeColorTransform(ct, distance, material)
        ct[0] *= (color shr 16 and 0xff) / 255f
        ct[1] *= (color shr 8 and 0xff) / 255f
        ct[2] *= (color and 0xff) / 255f
    }

    /** [computeColorTransform] under the name the street actors call. */
    @JvmOverloads
    fun fillColorTransform(ct: FloatArray, distance: Float, material: String = "ground") =
        computeColorTransform(ct, distance, material)

    /** The light of the moment as the actors read it (isNight()). */
    val lighting: SkyModel
        get() = sky

    /** The egg hunt, as the scene symbols name it. */
    val pelsaLixModel: PelsaLixModel
        get() = pelsaLix

    /** Short sounds of the landscape's actors (the [spriteRenderer] pool); null when it plays none. */
    val soundManager: SpriteRenderer?
        get() = spriteRenderer

    fun soundManager(): SpriteRenderer? = spriteRenderer

    companion object {
        /** [computeColorTransform] of [context]: fills [ct] for a [material] at [distance]. */
        @JvmStatic
        @JvmOverloads
        fun computeColorTransform(context: ColorTransformHelper, ct: FloatArray, distance: Float, material: String = "ground") =
            context.computeColorTransform(ct, distance, material)

        /** Fills [ct] with the light and haze of [context] for a thing at depth [z]. */
        @JvmStatic
        fun applyTint(context: ColorTransformHelper, ct: FloatArray, z: Float) =
            context.computeColorTransform(ct, z)

        /** The same as [computeColorTransform]: the colours of a [material] at [distance]. */
        @JvmStatic
        @JvmOverloads
        fun updateForDistance(context: ColorTransformHelper, ct: FloatArray, distance: Float, material: String = "ground") =
            context.computeColorTransform(ct, distance, material)

        const val NIGHT_LIGHT = 0x1c2238
        const val QUALITY_LOW = 4
        private const val HOUR_MS = 3_600_000L
        /** Distance in meters at which about 63% of a sprite's colour is the horizon's haze. */
        const val HAZE_DISTANCE = 3000f
    }
}

/**
 * Scale of the landscape's vector art on this stage: the renderer's pixel scale.
 */
fun PixiStage.getVectorScale(): Float = renderer.pixelScale
