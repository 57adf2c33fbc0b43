package rs.lib.mp.gl.actor

import rs.lib.mp.event.Signal
import app.gfx.Projector
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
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
    var worldY = 0f
    @JvmField
    var worldZ = 0f

    var autodispose = false

    val onDisposed = Signal<Actor2dEvent?>()

    /** Velocity in world units a second. */
    var vx = 0f
    var vy = 0f
    var vz = 0f

    /** The picture the actor moves, when it wraps one. */
    var content: DisplayObject? = null
        private set

    /** The projection of the landscape the actor stands in; null outside a projected world. */
    var projector: Projector? = null
        private set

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
        projector = value
    }

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        updateTicking()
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

    /** One frame of [dtMs] milliseconds: moves by the velocity, then the actor's own step. */
    open fun tick(dtMs: Long) {
        val s = dtMs / 1000f
        worldX += vx * s
        worldY += vy * s
        worldZ += vz * s
        doTick(dtMs)
    }

    /** The actor's own step each frame; the base actor only moves. */
    protected open fun doTick(dtMs: Long) {
    }

    override fun doDispose() {
        setTicker(null)
        super.doDispose()
        onDisposed.dispatch(Actor2dEvent(Actor2dEvent.DISPOSED, this))
    }
}
