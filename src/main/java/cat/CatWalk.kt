package cat

import script.YachtMover
import kotlin.math.abs
import kotlin.math.sin

/**
 * Walks [cat] across its street at its speed (speed x scale world units a second) the way it
 * faces, bobbing its body (bobSpeed, per ms and unit of speed), until it is past [minX] or [maxX]; then it tells its
 * [listener] (onFinish) and is done.
 */
class CatWalk(private val cat: CatMan) : YachtMover() {
    var minX = 0f
    var maxX = 0f
    var listener: YachtMover.Listener? = null
    private var phase = 0f

    override fun doStart() {
        phase = 0f
        cat.setWalking(true)
    }

    override fun update(ms: Long) {
        if (cat.isDisposed) {
            cancel()
            return
        }
        cat.worldX += cat.directionSign * cat.speed * abs(cat.scale) * ms / 1000f
        phase += cat.bobSpeed * cat.speed * ms
        cat.getBody().display.y = -abs(sin(phase * Math.PI.toFloat())) * BOB_HEIGHT
        if (cat.worldX < minX || cat.worldX > maxX) {
            listener?.onFinish(this)
            finish()
        }
    }

    companion object {
        private const val BOB_HEIGHT = 3f
    }
}
