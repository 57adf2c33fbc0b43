package people

import app.theme.Engineer
import app.theme.WalkTween
import random.Random2
import script.YachtMover

/**
 * A man's visit to a balcony, on the screen: he steps out of the door at x [setStartX], from
 * [setStartY] further back than where he stands ([Engineer.screenY]), stands a while (3 to 10 s)
 * and steps back in; then the script is done. His actor ticks it.
 */
class IntPair(private val man: Engineer) : YachtMover() {
    private var startX = 0
    private var startY = 0
    private var standY = 0f
    private var phase = 0
    private var pause = 0L

    fun setStartX(value: Int) {
        startX = value
    }

    fun setStartY(value: Int) {
        startY = value
    }

    override fun doStart() {
        standY = man.screenY
        man.screenX = startX.toFloat()
        man.screenY = standY - startY
        phase = 0
        man.direction = 4
        man.setWalking(true)
    }

    override fun update(ms: Long) {
        if (man.isDisposed) return cancel()
        val step = (if (man.speed > 0f) man.speed else WalkTween.DEFAULT_SPEED) * ms / 1000f
        when (phase) {
            0 -> {
                man.screenY = minOf(standY, man.screenY + step)
                if (man.screenY < standY) return
                phase = 1
                pause = (3000 + 7000 * Random2.nextFloat()).toLong()
                man.getBody().stop()
            }
            1 -> {
                pause -= ms
                if (pause > 0) return
                phase = 2
                man.direction = 3
                man.setWalking(true)
            }
            else -> {
                man.screenY = maxOf(standY - startY, man.screenY - step)
                if (man.screenY <= standY - startY) finish()
            }
        }
    }
}
