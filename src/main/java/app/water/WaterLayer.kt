package app.water

import app.thunder.ColorTransformHelper
import app.thunder.TimeDelta
import color.ColorTransforms
import color.ColorUtils
import core.Logger
import landscape.LandscapeView3
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.landscape.WaterInfo
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sign

/**
 * The water of a photo landscape view, laid over the photo below its waterline. It mirrors the
 * sky's colour and the landscape (its reflection layer), tinted by the landscape light, and its
 * ripples drift with the wind while the landscape plays. The maps it draws with (ripple normals,
 * animation frames, foam, noise, ice) come from [WaterLoadTask]. The GL drawing itself is the
 * renderer's; this object holds the state the shader reads. A water whose manifest gives its
 * colour (the ocean's) is one plain [surface] of that colour in the light of the moment, over the
 * view's area below its horizon.
 */
class WaterLayer(val view: LandscapeView3) : DisplayContainer() {
    enum class Type { RIPPLE }

    /** Which files of the downloaded water maps to use. */
    class Settings {
        /** The ripple normal map's file name inside the "normal" zip. */
        var normals = "normals.png"
    }

    val settings = Settings()

    val renderer: MpPixiRenderer
        get() = view.renderer

    /** Off stage too, the water's thread is its renderer's. */
    override fun getThreadController(): ThreadController = renderer.threadController

    /** The landscape context the water follows (sky, light, wind, play state). */
    val landscape: ColorTransformHelper
        get() = view.context

    private var landscapeTexture: MpTexture? = null
    private var foregroundTexture: MpTexture? = null
    private var reflectionLayer: DisplayObject? = null
    private val normalMapPaths = HashMap<Type, String>()
    private val normalMaps = HashMap<Type, MpTexture>()
    private var animDir: String? = null

    var isIceVisible = false
        private set
    var isAnimated = false
        private set
    var isRippleEnabled = false
        private set
    var isRainEnabled = false
        private set
    var isReflectionEnabled = false
        private set
    var isWavesEnabled = false
        private set
    var isDebugEnabled = false
        private set
    var isDepthEnabled = false
        private set
    var isFlowEnabled = false
        private set
    var layerWidth = 0f
        private set
    var layerHeight = 0f
        private set

    /** The water's colour now: the sky mirrored over the deep water's, lit by the landscape light. */
    var waterColor = DEEP_COLOR
        private set

    /** The plain surface of a water whose manifest gives its colour; null for the others. */
    var surface: SolidRect? = null
        private set

    /** The sky colour last mirrored. */
    var reflectedSkyColor = 0
        private set

    /** How far the ripples have drifted, in ripple lengths; the sign follows the wind direction. */
    var rippleOffset = 0f
        private set

    /** Ripple height, 0..1: calm water is still, strong wind raises it. */
    var rippleStrength = 0f
        private set

    /** What the surface is: open water, or frozen over. */
    enum class Kind { LIQUID, ICE }

    val kind: Kind
        get() = if (isIceVisible) Kind.ICE else Kind.LIQUID

    /** The view the water lies in. */
    val landscapeView: LandscapeView3
        get() = view

    private val sampler = WaterSampler()

    /** The points where things touch the water. */
    fun getSampler(): WaterSampler = sampler

    private var time = 0L
    private var timeSet = false

    /** The water's time (ms); setting a later one moves the ripples on by the difference. */
    fun setTime(value: Long) {
        if (timeSet && value > time) advance(value - time)
        time = value
        timeSet = true
    }

    fun getTime(): Long = time

    /** The projection the water was last drawn with. */
    var projection: FloatArray? = null
        private set

    /** Asks [renderer] for a frame of the water in its state now, drawn with [projection]. */
    fun render(renderer: MpPixiRenderer, projection: FloatArray) {
        this.projection = projection
        onWaterChange.dispatch(null)
        renderer.requestRender()
    }

    /** Changes of the water's look (colour, ripples, maps) for the renderer to pick up. */
    val onWaterChange = Signal<Any?>()

    private var listening = false
    private val skyChangeHandler = SkyChangeHandler(this)
    private val playHandler = LandscapePlayHandler(this)
    private val skyListener = EventListener<DeltaEvent?> { e -> if (e != null) skyChangeHandler(e) }
    private val playListener = EventListener<DeltaEvent?> { e -> playHandler(e) }
    private val tickListener = EventListener<Any?> { dt -> advance(dt as Long) }

    init {
        name = "water"
    }

    fun getWaterInfo(): WaterInfo = view.getViewInfo().manifest.water ?: WaterInfo()

    fun setLandscapeTexture(texture: MpTexture?) {
        landscapeTexture = texture
        onWaterChange.dispatch(null)
    }

    fun getLandscapeTexture(): MpTexture? = landscapeTexture

    fun setForegroundTexture(texture: MpTexture) {
        foregroundTexture = texture
        onWaterChange.dispatch(null)
    }

    /** The layer whose content (the landscape and the mirrored sky) the water reflects. */
    fun setReflectionLayer(layer: DisplayObject) {
        reflectionLayer = layer
        refreshLayer()
    }

    fun getReflectionLayer(): DisplayObject? = reflectionLayer

    fun setIceVisible(value: Boolean) {
        if (isIceVisible == value) return
        isIceVisible = value
        refreshLayer()
    }

    fun setSize(width: Float, height: Float) {
        layerWidth = width
        layerHeight = height
    }

    fun setAnimated(value: Boolean) {
        isAnimated = value
        updateTicking()
    }

    fun setRippleEnabled(value: Boolean) {
        isRippleEnabled = value
    }

    fun setRainEnabled(value: Boolean) {
        isRainEnabled = value
    }

    fun setReflectionEnabled(value: Boolean) {
        if (isReflectionEnabled == value) return
        isReflectionEnabled = value
        refreshLayer()
    }

    fun setWavesEnabled(value: Boolean) {
        isWavesEnabled = value
        refreshLayer()
    }

    fun setDebugEnabled(value: Boolean) {
        isDebugEnabled = value
    }

    fun setDepthEnabled(value: Boolean) {
        isDepthEnabled = value
    }

    fun setFlowEnabled(value: Boolean) {
        isFlowEnabled = value
    }

    /** The folder of the water animation frames (the unpacked "anim" zip). */
    fun setAnimDir(path: String) {
        animDir = path
    }

    fun getAnimDir(): String? = animDir

    /**
     * Loads the normal map of [type] from [path]; the texture is uploaded on the renderer thread
     * once loaded (see [ImageLoadListener]) and replaces the previous one.
     */
    fun setNormalMap(type: Type, path: String) {
        if (normalMapPaths[type] == path) return
        normalMapPaths[type] = path
        val task: TextureLoadTask = renderer.textureManager.createBitmapTexture(renderer, path, 0)
        task.onFinishSignal.addListener(ImageLoadListener(task, this))
        task.setOnFinishCallbackFun {
            if (!task.isSuccess) return@setOnFinishCallbackFun
            if (isDisposed || normalMapPaths[type] != path) {
                task.getTexture().dispose()
                return@setOnFinishCallbackFun
            }
            normalMaps.put(type, task.getTexture())?.dispose()
            onWaterChange.dispatch(null)
        }
        task.start()
    }

    fun getNormalMapPath(type: Type): String? = normalMapPaths[type]

    fun getNormalMap(type: Type): MpTexture? = normalMaps[type]

    /** Reads the sky, light and wind again and recomputes the water's colour and ripples. */
    fun refreshLayer() {
        if (isDisposed) return
        val sky = landscape.sky
        reflectedSkyColor = sky.getSkyColor(255f) and 0xffffff
        // The deep water's own colour, lit like the ground; the sky is mirrored over it, more so
        // the calmer the water (a rippled surface breaks the reflection up).
        val lit = light(DEEP_COLOR, landscape.light.ambient)
        val wind = abs(landscape.windSpeed)
        rippleStrength = if (isWavesEnabled) (wind / STORM_WIND).coerceIn(0f, 1f) else 0f
        var color = if (isReflectionEnabled) {
            ColorUtils.mix(lit, reflectedSkyColor, REFLECTIVITY * (1f - 0.5f * rippleStrength))
        } else lit
        if (isIceVisible && landscape.season == "winter") {
            color = ColorUtils.mix(color, light(ICE_COLOR, landscape.light.ambient), 0.7f)
        }
        waterColor = color
        surface?.let { updateSurface(it) }
        onWaterChange.dispatch(null)
    }

    /** [s] covers the view below the horizon in the manifest's colour lit by the moment's light. */
    private fun updateSurface(s: SolidRect) {
        s.setSize(view.getViewWidth().toFloat(), view.getViewHeight().toFloat())
        val ct = ColorTransforms.create()
        landscape.computeColorTransform(ct, Float.NaN)
        val color = checkNotNull(getWaterInfo().color)
        for (i in 0 until 3) ct[i + 4] += ct[i] * (color shr (16 - 8 * i) and 0xff) / 255f
        s.setColorTransform(ct)
    }

    /** [color] lit by [light], channel by channel. */
    private fun light(color: Int, light: Int): Int {
        var result = 0
        for (shift in intArrayOf(16, 8, 0)) {
            val c = (color shr shift and 0xff) * (light shr shift and 0xff) / 255
            result = result or (c shl shift)
        }
        return result
    }

    internal fun onSkyChange(e: DeltaEvent) {
        val delta = e.delta as? TimeDelta
        if (delta == null || delta.all || delta.light || delta.weather || delta.time || delta.season) {
            refreshLayer()
        }
    }

    internal fun onLandscapePlayChange(value: Any?) {
        updateTicking()
    }

    /** Moves the ripples on by [dtMs]: downwind, faster in stronger wind. */
    internal fun advance(dtMs: Long) {
        if (!isWavesEnabled) return
        val wind = landscape.windSpeed
        val speed = RIPPLE_SPEED * (1f + abs(wind) / 5f)
        val direction = if (wind == 0f) 1f else sign(wind)
        rippleOffset = (rippleOffset + direction * speed * dtMs / 1000f) % 1f
        onWaterChange.dispatch(null)
    }

    /** The height (in ripple heights, -1..1 times the strength) of the surface at [x] of the layer. */
    fun getSurfaceHeight(x: Float): Float {
        if (layerWidth <= 0f) return 0f
        val phase = (x / layerWidth * RIPPLES_PER_WIDTH - rippleOffset) * 2.0 * PI
        return (kotlin.math.sin(phase) * rippleStrength).toFloat()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (surface == null && getWaterInfo().color != null) surface = SolidRect().also { it.name = "surface"; addChildAt(it, 0) }
        if (!listening) {
            listening = true
            landscape.onChange.add(skyListener)
            landscape.getOnPlayChange().add(playListener)
        }
        refreshLayer()
        updateTicking()
    }

    override fun doStageRemoved() {
        stopListening()
        super.doStageRemoved()
    }

    private fun stopListening() {
        if (!listening) return
        listening = false
        landscape.onChange.remove(skyListener)
        landscape.getOnPlayChange().remove(playListener)
        updateTicking()
    }

    private fun updateTicking() {
        val ticker = renderer.ticker.onTick
        val run = listening && isAnimated && landscape.isPlay() && !isDisposed
        if (run && !ticker.hasListener(tickListener)) ticker.addListener(tickListener)
        else if (!run && ticker.hasListener(tickListener)) ticker.removeListener(tickListener)
    }

    override fun doDispose() {
        stopListening()
        renderer.ticker.onTick.removeListener(tickListener)
        normalMaps.values.forEach { it.dispose() }
        normalMaps.clear()
        super.doDispose()
    }

    companion object {
        /** The colour of deep water seen from above, unlit. */
        const val DEEP_COLOR = 0x1f3a4a
        const val ICE_COLOR = 0xdde8ee
        /** The share of the sky that calm water mirrors. */
        const val REFLECTIVITY = 0.6f
        /** Ripple drift in calm air, ripple lengths a second. */
        const val RIPPLE_SPEED = 0.05f
        const val RIPPLES_PER_WIDTH = 12f
        /** Wind speed (m/s) at which the ripples are at their highest. */
        const val STORM_WIND = 15f
    }
}

/**
 * Registers [task] for the landscape's changes while it runs: the water it loads follows the sky
 * already (through [SkyChangeHandlerAlt]), and the registration goes when the task finishes.
 */
internal fun Signal<Event?>.addListenerSafe(task: WaterLoadTask) {
    if (task.isFinished) return
    val handler = SkyChangeHandlerAlt(task.waterLayer)
    val listener = EventListener<Event?> { e -> if (e is DeltaEvent) handler(e) }
    add(listener)
    task.onFinishSignal.addListener(EventListener<Any?> { remove(listener) })
}
