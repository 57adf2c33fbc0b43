/*
 * Landscape actor base for animated creatures: it owns a CreatureBody, listens to the body's
 * changes and to the landscape context's changes, and keeps velocity, hit area and body scale in
 * step with size, scale and direction. A subclass must call attachBody before anything reaches the
 * body, because the body is a lateinit field and doAdded may already read it through
 * updateLightTransform. Velocities and body scale are recomputed whenever direction, scale or
 * sizeFactor change. The context listener lives only between doAdded and doRemoved, and doDispose
 * tears down the body, the parent link and any running script.
 */
package app.creature

import app.thunder.ColorTransformHelper
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import device.DeviceProfile as DisplayInfo
import core.Logger
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.weather.MomentWeather

/**
 * Construction throws IllegalStateException when the context has no landscape, and each actor gets
 * its own new DisplayContainer.
 */
abstract class CreatureActor(creatureContext: ActorContext) : LandscapeActor(creatureContext.landscape ?: throw IllegalStateException("Required value was null."), DisplayContainer()) {
    protected lateinit var _body: CreatureBody
    @JvmField
    var speed = 0f
    @JvmField
    var isFlipped = false
    private var isLocked = false
    private var pressed = false
    private var sizeFactor = 1.0f
    private var startRotation = Float.NaN
    @JvmField
    var lastX = Float.NaN
    @JvmField
    var lastY = Float.NaN
    @JvmField
    /** The creature's size on the screen (see setSize). */
    var width = 0f
    var height = 0f

    var widthRatio = 1.0f
    @JvmField
    var heightRatio = 1.0f
    private var scaleValue = 1.0f
    private var enabled = true
    /**
     * Created on the first getCenterPoint call through the overridable createCenterPoint; later
     * calls return that same instance.
     */
    private val centerPointLazy = lazy { createCenterPoint() }
    var anchorPoint: Point2 = Point2()
    protected var creatureWeather: MomentWeather? = null

    private val updateListener = EventListener<Any?> { onRequestUpdate() }

    /**
     * The cast makes a null event fail with an exception instead of reaching onContextDelta.
     */
    private val deltaListener = EventListener<DeltaEvent?> { e ->
        onContextDelta(e as DeltaEvent)
    }

    init {
        setInteractive(true)
        // The projector is copied only when the view has one, so it may stay null; WalkController
        // checks for that before projecting.
        if (landscapeView.hasProjector()) {
            projector = landscapeView.projector
        }
        if (creatureContext.weather != null) {
            creatureWeather = creatureContext.weather
        }
        isZOrderUpdateEnabled = true
        toDisposeOnExit = false
    }

    companion object {
        @JvmField
        var count = 0
    }

    fun attachBody(value: CreatureBody) {
        // Listener registration goes through requireBody, so the body has to be assigned first.
        assignBody(value)
        requireBody().onChange.add(updateListener)
    }

    fun isLocked(): Boolean = isLocked

    fun setLocked(value: Boolean) {
        isLocked = value
    }

    @get:JvmName("isCreatureEnabled") @set:JvmName("setCreatureEnabled")
    var isEnabled: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }

    open fun createCenterPoint(): Point2 {
        return Point2(0f, 0f)
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            // Both velocities use directionSign, so a turn recomputes them right after the new
            // direction is stored.
            super.direction = value
            updateVelocityX()
            updateVelocityZ()
        }

    override fun setScale(value: Float) {
            super.setScale(value)
            updateVelocityX()
            updateVelocityZ()
            // updateBodyScale divides by the actor's scale, so the body is rescaled after each
            // scale change to keep its drawn size.
            updateBodyScale()
        }

    fun getScaleValue(): Float = scaleValue

    fun setScaleValue(value: Float) {
        // Equal values return early, so repeated calls don't reassign scale.
        if (scaleValue == value) return
        scaleValue = value
        scale = value
    }

    protected open fun onPressedChanged(value: Boolean) {
    }

    fun getCenterPoint(): Point2 = centerPointLazy.value

    fun getBody(): CreatureBody = requireBody()

    fun isPressed(): Boolean = pressed

    fun setPressed(value: Boolean) {
        // onPressedChanged fires only on a real change, not on a repeated value.
        if (pressed == value) return
        pressed = value
        onPressedChanged(value)
    }

    fun getStartRotation(): Float = startRotation

    fun setStartRotation(value: Float) {
        startRotation = value
    }

    fun getSizeFactor(): Float = sizeFactor

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        // hitRect is in unscaled local units and anchored at the bottom centre: width 100 and
        // height 60 at scale 2 give w 50 and h 30, so the rect starts at (-25, -30) and is 50 by
        // 30.
        val w = width / scale
        val h = height / scale
        this.hitRect = Rect2(-w / 2f, -h, w, h)
    }

    fun setSizeFactor(value: Float) {
        if (sizeFactor == value) return
        sizeFactor = value
        updateBodyScale()
    }

    protected fun assignBody(value: CreatureBody) {
        _body = value
    }

    protected open fun onRequestUpdate() {
    }

    protected open fun onContextDelta(e: DeltaEvent) {
        // Context events arriving after disposal are ignored, and only deltas flagged all or light
        // redo the light transform.
        if (isDisposed) return
        val delta = e.delta as LandscapeContextDelta
        if (delta.all || delta.light) {
            updateLightTransform()
        }
    }

    protected fun updateLightTransform() {
        // Without a projector there is no farZ to divide by, so the colour is left unchanged.
        if (!landscapeView.hasProjector()) return
        // Deeper actors get a larger coefficient: worldZ 500 with farZ 1000 gives 0.5.
        val coef = this.worldZ / this.landscapeView.projector.farZ
        val transformation = requireBody().content.requestColorTransform()
        ColorTransformHelper.computeColorTransform(landscapeView.context, transformation, coef)
        requireBody().content.applyColorTransform()
    }

    private fun updateBodyScale() {
        // abs keeps a negative (mirrored) actor scale from inverting the body: sizeFactor 1,
        // widthRatio 1, scale -2 and density 2 give 1 / 2 / 2 = 0.25.
        val scale = (sizeFactor * widthRatio / kotlin.math.abs(this.scale)) / DisplayInfo.density
        requireBody().setBodyScale(scale)
    }

    /** The velocity a walk moves by, world units a ms: its [speed] is world units a second. */
    fun updateVelocityX() {
        // speed 120 with directionSign -1 gives vx = -0.12.
        vx = speed / 1000f * this.directionSign
    }

    fun updateVelocityZ() {
        // Unlike vx this ignores speed: sizeFactor 1, widthRatio 1, heightRatio 2 and
        // directionSign 1 give vz = 0.5.
        vz = sizeFactor * widthRatio / heightRatio * this.directionSign
    }

    override fun doAdded() {
        super.doAdded()
        // Subscribed here and removed in doRemoved, so the listener is active only while the actor
        // is in the view.
        landscapeView.context.onChange.add(deltaListener)
        // A width under 1 means setSize was not called before adding; only a warning is logged.
        if (width < 1f) {
            Logger.warning("width < 1")
        }
        updateLightTransform()
    }

    override fun doRemoved() {
        landscapeView.context.onChange.remove(deltaListener)
        super.doRemoved()
    }

    override fun doDispose() {
        // The body is disposed first, then its listener removed, the actor detached from any
        // parent, and a still-running script cancelled and cleared before the base disposal runs.
        requireBody().dispose()
        requireBody().onChange.remove(updateListener)
        val parent = parent
        parent?.removeChild(this)
        val script = script
        if (script != null) {
            if (script.isRunning) {
                script.cancel()
            }
            this.script = null
        }
        super.doDispose()
    }

    protected fun requireBody(): CreatureBody {
        // Throws UninitializedPropertyAccessException if no body has been assigned yet.
        return _body
    }

    @get:JvmName("bodyValue")
    val body: CreatureBody
        get() = requireBody()

    /** Swinging on the pointer (a pendulum behavior runs). */
    var isSwinging = false

    /** Scales how fast the creature falls back to the ground. */
    var speedFactor = 1f

    /** The wind drifts the creature while it swings. */
    var affectedByWind = false

    fun isAffectedByWind(): Boolean = affectedByWind

    /** A press holds the walking creature where it is. */
    var toHoldOnPress = false

    /** The speed a walk approaches ([acceleration] per ms); NaN keeps the speed. */
    var targetSpeed = Float.NaN
    var acceleration = 0f

    /** Called at each cycle of the walk (a step); creatures decide what to do next here. */
    open fun controlPoint() {
    }

    /** The body's armature plays with the actor's frames. */
    override fun doTick(dtMs: Long) {
        // Ticks that arrive before a body is attached are skipped instead of throwing.
        if (::_body.isInitialized) _body.update(dtMs)
    }
}
