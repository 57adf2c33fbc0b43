/*
 * Base class for wheeled landscape actors: it keeps a numeric moving state and announces each
 * assignment through stateDispatcher, turns its wheels by a radius-scaled factor, and plays sounds
 * panned by screen position. While on stage it listens to the landscape context and recolours when
 * the light changes; the listener is added in doStageAdded and removed in doStageRemoved. leftEdge
 * and rightEdge extend the view's horizontal range by edgeOffset on each side. wheelRadius must be
 * set before findWheels runs, or the wheel parts never rotate.
 */
package app.street.actor

import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import landscape.LandscapeView3
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InteractionEvent as TouchEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class WheeledActor(
    landscapeView: LandscapeView3,
    dob: DisplayObject,
    scale: Float = 1.0f
) : LandscapeActor(landscapeView, dob) {
    /**
     * Fires on every state assignment, even when the value does not change.
     */
    var stateDispatcher = Signal<StateChangeEvent>()
    @get:JvmName("scaleValue") @set:JvmName("scaleSet") var scale: Float = Float.NaN
    var baseZ: Float = Float.NaN

    // Setting the radius also updates the rotation per moved pixel.
    protected var wheelRadius: Float = Float.NaN
        set(value) {
            if (value.isNaN()) {
                field = Float.NaN
                invRadius = Float.NaN
                return
            }
            // With value 20, globalScale 2 and sizeFactor 0.5, the field is 20 and invRadius is
            // 0.05, so rolling 10 pixels turns a wheel by 0.5.
            field = value * (landscapeView.globalScale * this.sizeFactor)
            invRadius = 1f / field
        }

    open var state: Int = 1
        set(value) {
            val oldState = field
            field = value
            // The field is updated before dispatch, so listeners already read the new state.
            stateDispatcher.dispatch(StateChangeEvent(this, value, oldState))
        }

    protected var wheel1: DisplayObject? = null
    protected var rotatedPart1: DisplayObject? = null
        private set
    protected var wheel2: DisplayObject? = null
    protected var rotatedPart2: DisplayObject? = null
        private set
    protected var invRadius: Float = 0f
        private set
    /**
     * Takes the constructor's scale argument, not the scale property, which starts as NaN.
     */
    private val sizeFactor: Float = scale

    private var pressed: Boolean = false
    var edgeOffset: Float = 0f
        protected set

    private val volumeScale = 1f

    private val contextListener = object : EventListener<DeltaEvent?> {
        override fun onEvent(value: DeltaEvent?) {
            val delta = (value as DeltaEvent).delta as LandscapeContextDelta
            onContextDelta(delta)
        }
    }

    init {
        isInteractive = true
    }


    protected fun findWheels(container: DisplayObjectContainer) {
        wheel1 = container.getChildByNameOrNull("wheel1")
        wheel2 = container.getChildByNameOrNull("wheel2")
        if (!wheelRadius.isNaN()) {
            rotatedPart1 = wheel1
            // A wheel that is a non-empty container turns its "rotatedPart" child, which is null
            // if absent; any other wheel turns as a whole.
            if (wheel1 is DisplayObjectContainer && (wheel1 as DisplayObjectContainer).children.size != 0) {
                rotatedPart1 = (wheel1 as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
            }
            rotatedPart2 = wheel2
            if (wheel2 is DisplayObjectContainer && (wheel2 as DisplayObjectContainer).children.size != 0) {
                rotatedPart2 = (wheel2 as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
            }
        }
    }

    fun startSound(name: String, volume: Float = 1f) {
        var path = name
        // Names without a leading slash resolve under "yolib/".
        if (!path.startsWith("/")) {
            path = "yolib/" + name
        }
        // The landscape's sound pool; its own when there is no sound context.
        val soundManager = checkNotNull(landscapeView.colorHelper.getSoundManager())
        // Volume is scaled to a fifth; pan is -1 at screenX 0, 0 at mid-view and 1 at viewWidth.
        soundManager.playSound(path, volume * volumeScale * 0.2f, screenX / landscapeView.viewWidth * 2 - 1)
    }

    val leftEdge: Float
        get() = -edgeOffset

    val rightEdge: Float
        get() = landscapeView.viewWidth + edgeOffset

    open fun start() {
        // An actor already driving returns here, so no duplicate change is dispatched.
        if (state == 0) return
        state = 0
    }

    protected open fun stopMoving() {
        vx = 0f
        state = 1
    }

    protected fun refreshColors() { updateColors() }

    override fun doExited() {
        state = 2
    }

    override fun doMotion(event: TouchEvent) {
        super.doMotion(event)
        when (event.action) {
            0 -> { pressed = true; onPressed() }
            // A release that is not a drag is marked unhandled.
            1 -> { pressed = false; if (!isDragged) event.handled = false }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Recolouring runs after onAdded, so subclass setup done there is in place first.
        context.deltaSignal.addListener(contextListener)
        onAdded()
        refreshColors()
    }

    override fun doStageRemoved() {
        context.deltaSignal.removeListener(contextListener)
        super.doStageRemoved()
    }

    override fun doTap(event: TouchEvent) {
        onTapped()
    }

    protected open fun onAdded() {}
    protected open fun onContextDelta(delta: LandscapeContextDelta) {
        // Only a full change or a light change triggers a recolour.
        if (delta.allChanged || delta.lightChanged) {
            updateColors()
        }
    }
    protected open fun onPressed() {}
    protected open fun onTapped() {}

    protected open fun updateColors() {
        val zoom = landscapeView.projector.zoom
        val f = worldZ / zoom
        // The transform is requested, filled for depth worldZ / zoom, then applied.
        val transform = content.requestColorTransform()
        context.fillColorTransform(transform, f)
        content.applyColorTransform()
    }

    /** Acceleration, px a ms per ms, toward [targetVx]. */
    var ax = 0f

    /** The speed to speed up or brake to (px a ms); NaN keeps the current speed. */
    var targetVx = Float.NaN

    /** How far past the view's edges the actor still crosses it (as [edgeOffset]). */
    var crossingOffset: Float
        get() = edgeOffset
        set(value) {
            // Alias: writing crossingOffset moves leftEdge and rightEdge.
            edgeOffset = value
        }

}
