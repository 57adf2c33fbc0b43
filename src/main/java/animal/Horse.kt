package animal

import core.Direction
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MovieClip
import script.YachtMover

/**
 * A horse (type 0) or a cow (type 1) walking in a landscape: a flat actor whose world position is
 * its place in its container, drawn by one of its movie clips (see [CLIP_NAMES]), facing left
 * (direction 1) or right (2). Its clips advance with the actor's ticks at [FPS] frames a second;
 * [onControlPoint] tells each time the clip shown has played through once. Scripts (walk, turn,
 * wait...) run one at a time: a new one replaces the running one.
 */
class Horse(private val type: Int, private val clips: Array<MovieClip>) : ActorObject() {
    /** Told each time the clip shown has played through (a step cycle of the walk, say). */
    val onControlPoint = Signal<Event?>()

    /** Size of a landscape unit on the screen (the landscape's global scale); speeds follow it. */
    var unitScale = 1f

    /** The horse was put inside its area, rather than having walked in from an edge. */
    var placedInside = false

    private val body = DisplayContainer()
    private var clip: MovieClip? = null
    private var clipIndex = -1
    private var clipTime = 0L
    private var clipLoops = 0

    /** The clips are drawn facing left; a horse facing right is mirrored. */
    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            body.scaleX = if (value == Direction.RIGHT) -1f else 1f
        }

    init {
        // The clips are centred on the horse's position, as its hit box is.
        for (c in clips) {
            val f = c.getFrames()[0].frame
            c.x = -f.width / 2f
            c.y = -f.height / 2f
        }
        addChild(body)
        direction = Direction.LEFT
        showClip(CLIP_IDLE)
    }

    fun getType(): Int = type

    /** The role of the horse in its part (its kind): 0 horse, 1 cow. */
    fun getRole(): Int = type

    override val isWorldPositioned: Boolean
        get() = true

    /** Shows clip [index] of [CLIP_NAMES] from its first frame; showing the shown clip again restarts it. */
    fun showClip(index: Int) {
        val c = clips[index.coerceAtMost(clips.size - 1)]
        if (c !== clip) {
            clip?.let { body.removeChild(it) }
            body.addChild(c)
            clip = c
        }
        clipIndex = index
        clipTime = 0L
        clipLoops = 0
        c.gotoFrame(0)
    }

    fun getClipIndex(): Int = clipIndex

    /** How many times the clip shown has played through since it was shown. */
    fun getClipLoops(): Int = clipLoops

    /** The time one play of clip [index] takes, ms. */
    fun getClipDuration(index: Int): Long {
        val c = clips[index.coerceAtMost(clips.size - 1)]
        return c.frameCount * 1000L / FPS
    }

    /** Runs [s] next: the running script is cancelled and [s] starts at once. */
    fun runNextScript(s: YachtMover) = runScript(s)

    override fun doTick(dtMs: Long) {
        val c = clip ?: return
        clipTime += dtMs
        val frame = (clipTime * FPS / 1000L).toInt()
        c.gotoFrame(frame % c.frameCount)
        val loops = frame / c.frameCount
        if (loops != clipLoops) {
            clipLoops = loops
            onControlPoint.dispatch(null)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        setTicker(requireStage().ticker)
    }

    override fun doStageRemoved() {
        setTicker(null)
        super.doStageRemoved()
    }

    override fun doDispose() {
        script?.let { if (it.isRunning) it.cancel() }
        onControlPoint.clear()
        super.doDispose()
    }

    companion object {
        const val CLIP_WALK = 0
        const val CLIP_IDLE = 1
        const val CLIP_TURN = 2
        const val CLIP_HEAD = 3

        /** Frame name prefixes of the clips in the animal's atlas, by clip index. */
        @JvmField
        val CLIP_NAMES = arrayOf("walk", "idle", "turn", "head")

        const val FPS = 24
    }
}
