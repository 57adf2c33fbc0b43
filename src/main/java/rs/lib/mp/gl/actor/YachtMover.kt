package rs.lib.mp.gl.actor

import animation.Animator
import kotlin.math.max
import kotlin.math.min

/**
 * Sails an actor along a road: each update moves it by its velocity (vx, world units a second)
 * until its screen x has passed the road's end in the way it moves; then it finishes. The road's
 * two ends are [startX] and [startY] (screen x, either order).
 */
class YachtMover(private val actor: ActorObject) : Animator() {
    var startX = 0f
    var startY = 0f

    override fun doUpdate(dt: Long) {
        actor.worldX += actor.vx * dt / 1000f
        val x = actor.screenX
        val vx = actor.vx
        if (vx > 0 && x > max(startX, startY) || vx < 0 && x < min(startX, startY)) finish()
    }
}
