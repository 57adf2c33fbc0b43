package vehicle.symbols

import app.street.actor.TrafficActor
import color.ColorTransforms
import light.LampGlow
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import sampling.RandomUtils
import welrivex.WelriVex
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A vehicle of the WelriVex street, drawn from the symbol [name] of the street's sprite tree. It
 * drives its lane at its target speed while started; its body is painted [baseColor] (and
 * [secondColor]), its lights ([lightName]) shine at night, and a tap sounds its horn.
 */
abstract class WelriVexSymbol(welriVex: WelriVex, name: String) : TrafficActor(welriVex, name, VECTOR_SCALE) {
    /** Body colour, 0xRRGGBB; -1 for the art's own. */
    var baseColor = -1
    var secondColor = -1
    var beaconColor = -1
    var lightName: String? = null
    var lampGlow: LampGlow? = null
    var driverSounds: Array<String>? = null

    var sounds: Array<String>?
        get() = soundNames
        set(value) {
            soundNames = value
        }

    var isLightOn = false
        private set

    /** The colour transform of the vehicle's depth and light now. */
    val currentColorTransform: FloatArray
        get() = colorTransform
    val brightTransform: FloatArray
        get() = lightTransform
    val darkTransform: FloatArray
        get() = colorTransform

    private val baseTransform = ColorTransforms.create()
    private val secondTransform = ColorTransforms.create()
    private var frameRate = Float.NaN
    private var frameTime = 0f
    private var decorated = false

    init {
        targetSpeed = DEFAULT_SPEED * landscapeView.globalScale
    }

    /** Readies the vehicle for the road: it is disposed once it has left. */
    open fun prepare() {
        autodispose = true
    }

    override fun getColor(): Int = baseColor

    override fun setColor(value: Int) {
        baseColor = value
    }

    protected fun setWheelBase(value: Float) {
        setWidth(value)
    }

    /** Wheel radius, vector units. */
    protected fun setHeight(value: Float) {
        wheelRadius = value
    }

    protected fun setFrameRate(value: Float) {
        frameRate = value
    }

    /** Where the vehicle's origin lies in its art (vector units). */
    protected fun setOffset(x: Float, y: Float) {
        val k = landscapeView.globalScale * VECTOR_SCALE
        content.x = -x * k
        content.y = -y * k
    }

    protected fun setFenderOffsets(x: Float, y: Float) = setOffset(x, y)

    /** The vehicle's scale, fixed between [min] and [max] instead of the default range. */
    protected fun setScale(min: Float, max: Float) = setBoundsSize(min, max)

    protected fun setShadowSize(width: Float, height: Float) {
        val k = landscapeView.globalScale * VECTOR_SCALE
        container.getChildByNameOrNull("shadow")?.let { DisplayUtil.setSize(it, width * k, height * k) }
    }

    protected open fun addDecorations() {
    }

    protected open fun updateEggColors() {
    }

    protected open fun applyTaxiState() {
    }

    override fun doAdded() {
        super.doAdded()
        if (decorated) return
        decorated = true
        addDecorations()
        updateEggColors()
    }

    override fun updateColors() {
        applyTaxiState()
        super.updateColors()
        isLightOn = headLightOn
        updateColorTransform()
    }

    override fun updateColorTransform() {
        super.updateColorTransform()
        val c = content as? DisplayContainer ?: return
        applyColors(c)
        updateLights()
    }

    /** Paints the colour layers of [dob] in the vehicle's colours, at its depth and light. */
    protected open fun applyColors(dob: DisplayObject) {
        val c = dob as? DisplayContainer ?: return
        paint(c.getChildByNameOrNull("colorLayer"), baseColor, baseTransform)
        paint(c.getChildByNameOrNull("colorLayer2"), if (secondColor == -1) baseColor else secondColor, secondTransform)
    }

    private fun paint(layer: DisplayObject?, rgb: Int, ct: FloatArray) {
        if (layer == null || rgb == -1) return
        ColorTransforms.setTint(ct, rgb)
        ColorTransforms.mix(ct, colorTransform)
        layer.colorTransform = ct
    }

    protected open fun updateLights() {
        applyLightState()
    }

    /** Shows the lights at night, self-lit; lets the beacon redraw. */
    protected fun applyLightState() {
        val name = lightName
        if (name != null) {
            container.getChildByNameOrNull(name)?.let {
                it.visible = isLightOn
                it.colorTransform = brightTransform
            }
        }
        lampGlow?.redraw()
    }

    override fun onTapped() {
        playSound()
        playReaction()
    }

    protected open fun playSound() {
        val names = driverSounds ?: soundNames
        playSoundWithVolume(names?.let { RandomUtils.randomElement(it) }, 1f)
    }

    protected open fun playReaction() {
    }

    protected fun playNamedSound(name: String) {
        playSoundWithVolume(name, 1f)
    }

    protected fun playSoundAtVolume(name: String, volume: Float) {
        playSoundWithVolume(name, volume)
    }

    /** Which of a vehicle's two sounds plays: 1 or 2. */
    protected fun soundVariant(): Int = RandomUtils.randomInt(1, 2)

    protected fun reactionIndex(): Int = RandomUtils.randomInt(1, 2)

    override fun tick(dtMs: Long) {
        super.tick(dtMs)
        lampGlow?.tick(dtMs)
        if (state != 0) return
        val dt = dtMs.toFloat()
        approachSpeed(dt, targetSpeed, stepSize)
        moveForward(dt)
        animateFrames(dt)
    }

    // Steps the art's frame animations (MovieClips) at frameRate while the vehicle moves.
    private fun animateFrames(dt: Float) {
        if (frameRate.isNaN() || vx == 0f) return
        frameTime += dt
        val frameMs = 1000f / frameRate
        if (frameTime < frameMs) return
        frameTime %= frameMs
        for (child in container.children) {
            if (child is rs.lib.mp.pixi.MovieClip) child.gotoFrame((child.currentFrame + 1) % child.frameCount)
        }
    }

    companion object {
        /** Scale of the vehicles' vector art relative to the landscape's. */
        const val VECTOR_SCALE = 0.85f

        /** Cruising speed, px a ms at landscape scale 1. */
        const val DEFAULT_SPEED = 0.1f
    }
}

/** The landscape's vector scale (see LandscapeActor.landscapeVectorScale). */
internal fun LandscapeActor.getLandscapeVectorScale(): Float = landscapeVectorScale
