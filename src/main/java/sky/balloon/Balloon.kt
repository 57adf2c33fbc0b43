package sky.balloon

import app.gfx.Projector
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2

/**
 * A hot-air balloon of the sky: its picture [view] stands on the actor's (x, y), the basket's
 * bottom centre. Each frame of the spawner's landscape, while it plays, the balloon drifts with
 * the wind ([driftWithWind]) and climbs or sinks by [vy] (px/s, negative: up); its depth
 * ([setWorldZ]) makes it smaller and slower through the [Projector]. Once it has left the
 * spawner's balloon area in the way it moves ([exitWhenOffscreen]), an autodispose balloon
 * disposes itself.
 */
class Balloon(private val spawner: BalloonSpawner, val view: DisplayContainer) : ActorObject() {
    /** One of a falling group (a fiesta) rather than a lone balloon. */
    var isFiesta = false
    var exitWhenOffscreen = false
    var driftWithWind = false

    private var depthScale = 1f
    private val baseSize = Point2()

    private val frameListener = EventListener<DeltaEvent?> { e -> tick((e?.delta as? Long) ?: 0L) }

    init {
        name = "balloon"
        addChild(view)
        DisplayUtil.measureBounds(view, baseSize)
        spawner.context.enterFrame.add(frameListener)
    }

    override fun setProjector(value: Projector?) {
        super.setProjector(value)
        updateDepth()
    }

    override fun onWorldChange() {
        super.onWorldChange()
        updateDepth()
    }

    private fun updateDepth() {
        depthScale = projector?.getScaleAt(worldZ) ?: 1f
        view.setScale(depthScale)
    }

    /** The scale the balloon is drawn at on its container (the landscape's global scale). */
    fun getDobScale(): Float = scale

    /** The balloon's size at its depth, before [getDobScale]. */
    fun getWidth(): Float = baseSize.x * depthScale

    fun getHeight(): Float = baseSize.y * depthScale

    /** Moves the balloon by the [dt] ms of a frame. */
    override fun tick(dt: Long) {
        if (isDisposed || !spawner.isPlaying()) return
        val seconds = dt / 1000f
        if (driftWithWind) {
            x += spawner.context.windSpeed * DRIFT_PIXELS_PER_METER * depthScale * getDobScale() * seconds
        }
        y += vy * seconds
        if (exitWhenOffscreen && isGone() && autodispose) dispose()
    }

    /** Whether the balloon has left the balloon area on the side it moves to. */
    private fun isGone(): Boolean {
        val area = spawner.getBalloonArea()
        val halfWidth = getWidth() * getDobScale() / 2
        val wind = if (driftWithWind) spawner.context.windSpeed else 0f
        if (wind > 0f && x - halfWidth > area.x + area.width) return true
        if (wind < 0f && x + halfWidth < area.x) return true
        return vy < 0f && y < area.y
    }

    override fun doDispose() {
        spawner.context.enterFrame.remove(frameListener)
        super.doDispose()
    }

    companion object {
        /** Screen pixels a balloon at depth scale 1 drifts a second for each m/s of wind. */
        const val DRIFT_PIXELS_PER_METER = 10f
    }
}
