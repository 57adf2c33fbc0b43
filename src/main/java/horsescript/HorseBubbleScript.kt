package horsescript

import animal.Horse
import kotlin.math.PI
import kotlin.math.sin

/**
 * The horse hops with joy: [setRepeatCount] hops up from its ground line ([setBaseY], world y),
 * each [HOP_MS] long and [HOP_HEIGHT] high; [restart] starts the count again while it hops. It
 * stands back on the ground line when the script ends.
 */
class HorseBubbleScript(horse: Horse) : HorseScript(horse) {
    private var repeatCount = 1
    private var baseY = 0f
    private var elapsed = 0L

    fun setRepeatCount(value: Int) {
        repeatCount = value
    }

    fun setBaseY(y: Float) {
        baseY = y
    }

    fun restart() {
        elapsed = 0L
    }

    override fun doStart() {
        elapsed = 0L
        horse.showClip(Horse.CLIP_IDLE)
    }

    override fun update(ms: Long) {
        elapsed += ms
        if (elapsed >= repeatCount * HOP_MS) {
            finish()
            return
        }
        val t = (elapsed % HOP_MS).toFloat() / HOP_MS
        horse.worldY = baseY - HOP_HEIGHT * horse.unitScale * sin(PI * t).toFloat()
    }

    override fun detach() {
        horse.worldY = baseY
    }

    companion object {
        const val HOP_MS = 500L
        const val HOP_HEIGHT = 8f
    }
}
