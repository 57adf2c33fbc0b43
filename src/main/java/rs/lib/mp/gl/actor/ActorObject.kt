package rs.lib.mp.gl.actor

import rs.lib.mp.event.Signal
import app.gfx.Projector
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import timer.FrameTicker

/**
 * A display object placed in the landscape's world; worldZ is its distance from the viewer,
 * which orders and scales it among other actors. An actor may wrap a content object (its
 * picture). While playing with a ticker set it lives frame by frame: it moves by its velocity
 * (world units a second) and [doTick] runs for its own behaviour. [onDisposed] tells, once, that
 * the actor is gone; an [autodispose] actor disposes itself when its part is over (e.g. it has
 * left the view).
 */
open class ActorObject() : DisplayContainer() {
    var worldX = 0f
        set(value) {
            field = value
            onWorldChange()
        }
    var worldY = 0f
        set(value) {
            field = value
            onWorldChange()
        }
    var worldZ = 0f
        set(value) {
            field = value
            onWorldChange()
        }

    @JvmName("getWorldXFn") fun getWorldX(): Float = worldX
    @JvmName("getWorldYFn") fun getWorldY(): Float = worldY
    @JvmName("getWorldZFn") fun getWorldZ(): Float = worldZ
    @JvmName("setWorldXFn") fun setWorldX(value: Float) { worldX = value }
    @JvmName("setWorldYFn") fun setWorldY(value: Float) { worldY = value }
    @JvmName("setWorldZFn") fun setWorldZ(value: Float) { worldZ = value }

    /** Called when the world position changes; world-positioned actors move their picture there. */
    protected open fun onWorldChange() {
        // its own projection, not an override (a subclass may still be under construction)
        if (isWorldPositioned) projectScreenPosition()
    }

    /** How large the actor is drawn at its depth (1 without a projector). */
    val zScale: Float
        get() = projector?.getScaleAt(worldZ) ?: 1f

    @JvmName("getZScaleFn") fun getZScale(): Float = zScale

    /** The script the actor runs (see [runScript]); the actor ticks it while it plays. */
    var script: script.YachtMover? = null

    /** Cancels the running script and starts [s] as the actor's script. */
    fun runScript(s: script.YachtMover) {
        val old = script
        if (old != null && old !== s && old.isRunning) old.cancel()
        script = s
        s.start()
    }

    var autodispose = false

    val onDisposed = Signal<Actor2dEvent?>()

    /** Velocity in world units a second. */
    var vx = 0f
    var vy = 0f
    var vz = 0f

    /** The picture the actor moves, when it wraps one. */
    lateinit var content: DisplayObject
        private set

    /** The projection of the landscape the actor stands in; null outside a projected world. */
    private var _projector: Projector? = null
    var projector: Projector?
        get() = _projector
        @JvmName("assignProjector") set(value) {
            setProjector(value)
        }

    /** A simulation (e.g. a scripted scene being worked out) runs the actor; then it does not play by itself. */
    open var isPlaySimulation = false

    private var play = false
    private var ticker: FrameTicker? = null
    private var ticking = false

    private val tickListener = EventListener<Long> { dt -> tick(dt ?: 0L) }

    constructor(content: DisplayObject) : this() {
        this.content = content
        addChild(content)
    }

    open fun setProjector(value: Projector?) {
        _projector = value
        onWorldChange()
    }

    open fun isPlay(): Boolean = play

    open fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        updateTicking()
        doPlayChange(value)
    }

    /** The actor started (true) or stopped (false) playing. */
    protected open fun doPlayChange(play: Boolean) {
    }

    /** The frame ticker that drives the actor while it plays; null detaches it. */
    fun setTicker(value: FrameTicker?) {
        if (ticker === value) return
        if (ticking) {
            ticker?.onTick?.remove(tickListener)
            ticking = false
        }
        ticker = value
        updateTicking()
    }

    private fun updateTicking() {
        val t = ticker ?: return
        val want = play && !isDisposed
        if (want == ticking) return
        ticking = want
        if (want) t.onTick.add(tickListener) else t.onTick.remove(tickListener)
    }

    /**
     * One frame of [dtMs] milliseconds: while playing, moves by the velocity; then the actor's own
     * step. An actor that does not play (e.g. one moved by its owner's scripts, which read the
     * velocity as a speed) keeps its place, as does one that does not [movesByVelocity].
     */
    open fun tick(dtMs: Long) {
        val s = dtMs / 1000f
        if (play && movesByVelocity) {
            if (vx != 0f) worldX += vx * s
            if (vy != 0f) worldY += vy * s
            if (vz != 0f) worldZ += vz * s
        }
        script?.tick(dtMs)
        doTick(dtMs)
        if (isZOrderUpdateEnabled) updateZOrder()
    }

    /** Moves by its velocity while it plays; false for one its scripts walk, which read the velocity as its pace. */
    protected open val movesByVelocity: Boolean
        get() = true

    /** Facing: 1 left, 2 right (core.Direction). */
    open var direction: Int = 2
        set(value) {
            field = value
            if (isFlipX) applyFlip()
        }

    @JvmName("getDirectionFn") fun getDirection(): Int = direction
    @JvmName("setDirectionFn") fun setDirection(value: Int) { direction = value }

    /** -1 when facing left, 1 otherwise. */
    val directionSign: Int
        get() = if (direction == 1) -1 else 1

    /**
     * Position on the screen (the display x, y in the parent). An actor whose picture follows its
     * world position ([onWorldChange]) takes the world position back from a screen position set.
     */
    var screenX: Float
        get() = x
        set(value) {
            x = value
            if (isWorldPositioned) worldX = projector?.screenToWorldX(value, worldZ) ?: value
        }
    var screenY: Float
        get() = y
        set(value) {
            y = value
            if (isWorldPositioned) worldY = projector?.screenToWorldY(value, worldZ) ?: value
        }

    @JvmName("getScreenXFn") fun getScreenX(): Float = screenX
    @JvmName("getScreenYFn") fun getScreenY(): Float = screenY
    @JvmName("setScreenXFn") fun setScreenX(value: Float) { screenX = value }
    @JvmName("setScreenYFn") fun setScreenY(value: Float) { screenY = value }

    /** The picture stands where the world position projects (see [updateScreenPosition]). */
    protected open val isWorldPositioned: Boolean
        get() = false

    /** Puts the actor on the screen at its world position (through the projector when set). */
    open fun updateScreenPosition() = projectScreenPosition()

    private fun projectScreenPosition() {
        val p = projector
        x = p?.projectX(worldX, worldZ) ?: worldX
        y = p?.projectY(worldY, worldZ) ?: worldY
    }

    /** Keeps the actor among its actor siblings in depth order (the farther, the lower). */
    var isZOrderUpdateEnabled = false
        set(value) {
            field = value
            if (value) updateZOrder()
        }

    @JvmName("setZOrderUpdateEnabledFn") fun setZOrderUpdateEnabled(value: Boolean) { isZOrderUpdateEnabled = value }

    fun updateZOrder() {
        val p = parent ?: return
        val list = p.children
        val i = list.indexOf(this)
        if (i == -1) return
        var j = i
        while (j > 0 && (list[j - 1] as? ActorObject)?.let { it.worldZ < worldZ } == true) j--
        while (j < list.size - 1 && (list[j + 1] as? ActorObject)?.let { it.worldZ > worldZ } == true) j++
        if (j == i) return
        list.removeAt(i)
        list.add(j, this)
    }

    override fun doAdded() {
        super.doAdded()
        if (isZOrderUpdateEnabled) updateZOrder()
    }

    var isExited = false
        private set

    /** The actor is disposed when it exits (see [exited]). */
    var toDisposeOnExit = false

    /** The actor has left the scene (e.g. driven off the view): [doExited], then dispose when [autodispose]. */
    fun exited() {
        if (isExited) return
        isExited = true
        doExited()
        if ((autodispose || toDisposeOnExit) && !isDisposed) dispose()
    }

    protected open fun doExited() {
    }

    /** The pointer moved past the drag threshold since the last press on the actor. */
    var isDragged = false
        private set

    override fun doMotion(e: RsMotionEvent) {
        (script as? ActorScript)?.touch(e)
        when {
            e.isDown() -> isDragged = false
            e.isMove() -> if (e.isDrag()) isDragged = true
            e.isUp() -> if (!isDragged && !e.isDrag() && isHit) {
                doTap(e)
                onTap.dispatch(e)
            }
        }
    }

    /** Told of a press and release on the actor without a drag. */
    val onTap = rs.lib.mp.event.Signal<RsMotionEvent>()

    /** A press and release on the actor without a drag. */
    protected open fun doTap(e: RsMotionEvent) {
    }

    /** The actor's own step each frame; the base actor only moves. */
    protected open fun doTick(dtMs: Long) {
    }

    /** [isZOrderUpdateEnabled], by its short name. */
    var zOrderUpdateEnabled: Boolean
        get() = isZOrderUpdateEnabled
        @JvmName("assignZOrderUpdateEnabled") set(value) {
            isZOrderUpdateEnabled = value
        }

    @JvmName("setPlaySimulationFn")
    fun setPlaySimulation(value: Boolean) {
        isPlaySimulation = value
    }

    /** Makes the actor's hit area the bounds of what it shows. */
    fun autoSizeAndHitArea() {
        val size = rs.lib.mp.pixi.Point2()
        rs.lib.mp.pixi.DisplayUtil.measureBounds(this, size)
        hitRect = rs.lib.mp.pixi.Rect2(-size.x / 2f, -size.y, size.x, size.y)
    }

    /** Scales the picture to fit a [width] by [height] box (px), which becomes the hit area. */
    fun autoSizeAndHitArea(width: Int, height: Int) {
        val ob = if (this::content.isInitialized) content else this
        val size = rs.lib.mp.pixi.Point2()
        rs.lib.mp.pixi.DisplayUtil.measureBounds(ob, size)
        if (size.x > 0f && size.y > 0f) ob.scale = minOf(width / size.x, height / size.y)
        hitRect = rs.lib.mp.pixi.Rect2(-width / 2f, -height.toFloat(), width.toFloat(), height.toFloat())
    }

    /** Told (with a "flipX" event) when [isFlipX] changes. */
    val onFlipX = Signal<rs.lib.mp.event.Event>()

    /**
     * The actor is mirrored: its picture's x scale is negated. Such a picture is drawn facing left,
     * so it is mirrored while the actor heads right (direction 2, the default), not while it heads
     * left.
     */
    @get:JvmName("isFlipXValue")
    var isFlipX = false
        set(value) {
            if (field == value) return
            field = value
            applyFlip()
            onFlipX.dispatch(rs.lib.mp.event.Event("flipX"))
        }

    private fun applyFlip() {
        val ob = if (this::content.isInitialized) content else this
        val mirrored = isFlipX && direction != 1
        ob.scaleX = if (mirrored) -Math.abs(ob.scaleX) else Math.abs(ob.scaleX)
    }

    fun isFlipX(): Boolean = isFlipX

    override fun doDispose() {
        setTicker(null)
        super.doDispose()
        onDisposed.dispatch(Actor2dEvent(Actor2dEvent.DISPOSED, this))
    }

    companion object {
        /** The depth of [ob]: an actor's worldZ, else its pseudoZ (NaN when it has none). */
        @JvmStatic
        fun findWorldZ(ob: DisplayObject): Float = if (ob is ActorObject) ob.worldZ else ob.pseudoZ
    }
}
