package horsescript

import animal.Horse
import core.Direction
import kotlin.math.abs
import kotlin.math.sign

/**
 * Walks the horse to x ([setTargetX]), or out of its area to x past the edge ([setExitX]), in the
 * horse's container coordinates, facing the way it goes; finishes there.
 */
class HorseWalkScript(horse: Horse) : HorseScript(horse) {
    private var targetX = Float.NaN

    fun setTargetX(x: Float) {
        targetX = x
    }

    fun setExitX(x: Float) {
        targetX = x
    }

    override fun doStart() {
        check(!targetX.isNaN()) { "HorseWalkScript.doStart(), no target" }
        if (targetX == horse.worldX) {
            finish()
            return
        }
        horse.direction = if (targetX > horse.worldX) Direction.RIGHT else Direction.LEFT
        horse.showClip(Horse.CLIP_WALK)
    }

    override fun update(ms: Long) {
        val step = WALK_SPEED * horse.unitScale * ms / 1000f
        val dx = targetX - horse.worldX
        if (abs(dx) <= step) {
            horse.worldX = targetX
            finish()
        } else {
            horse.worldX += sign(dx) * step
        }
    }
}
