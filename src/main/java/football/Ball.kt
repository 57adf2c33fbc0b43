package football

import kotlin.math.abs
import rs.lib.mp.pixi.Bitmap2

/**
 * The ball in play: it falls, bounces off the side walls and spins as it rolls through the air.
 * A kick by the foot sends it up; when it falls out under the bottom edge it has landed.
 * Speeds are in game heights per ms, so the game plays the same on every screen.
 */
class Ball(val game: FootballGame, val view: Bitmap2) {
    private var x = 0f
    private var y = 0f
    private var vx = 0f
    private var vy = 0f
    private var radius = 0f
    private var hitRadius = 0f
    private var speed = 1f
    private var landed = false
    private var sinceKick = KICK_PAUSE_MS

    fun setX(value: Float) {
        x = value
        view.x = value
    }

    fun setY(value: Float) {
        y = value
        view.y = value
    }

    fun getRadius(): Float = radius

    fun setRadius(value: Float) {
        radius = value
    }

    fun setHitRadius(value: Float) {
        hitRadius = value
    }

    /** How fast the ball's time runs: 1 normal, more on higher levels. */
    fun setSpeed(value: Float) {
        speed = value
    }

    /** The ball stops for good. */
    fun land() {
        landed = true
    }

    /** Kicks the ball up if the foot touches it; a kick has to wait a moment after the last one. */
    fun kick() {
        if (landed || sinceKick < KICK_PAUSE_MS) return
        val foot = game.foot
        val fx = foot.view.x
        val fy = foot.view.y
        val reach = hitRadius + foot.view.width * 0.3f
        val dx = x - fx
        val dy = y - fy
        if (dx * dx + dy * dy > reach * reach) return
        val h = game.height
        vy = -KICK_SPEED * h + minOf(foot.velocity.y, 0f) * 0.3f
        vx = dx / reach * 0.4f * KICK_SPEED * h + foot.velocity.x * 0.3f
        // out of the foot, so it does not touch it again at once
        setY(fy - reach)
        sinceKick = 0
        game.onBallKicked()
    }

    fun tick(frameTime: Long) {
        if (landed) return
        sinceKick += frameTime
        val dt = frameTime * speed
        val h = game.height
        vy += GRAVITY * h * dt
        var nx = x + vx * dt
        val ny = y + vy * dt
        val w = game.width
        if (nx < radius) {
            nx = radius
            vx = abs(vx) * WALL_BOUNCE
        } else if (nx > w - radius) {
            nx = w - radius
            vx = -abs(vx) * WALL_BOUNCE
        }
        // rolling: it turns by the way it goes over its radius
        if (radius > 0) view.rotation = view.rotation + vx * dt / radius
        setX(nx)
        setY(ny)
        if (ny - radius > h) game.onBallLanded(this)
    }

    companion object {
        /** Up speed of a kick: to about 0.6 of the height in 0.6 s. */
        const val KICK_SPEED = 0.002f
        const val GRAVITY = KICK_SPEED / 600f
        const val WALL_BOUNCE = 0.8f
        const val KICK_PAUSE_MS = 150L
    }
}
