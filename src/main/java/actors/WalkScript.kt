package actors

import app.theme.Engineer
import app.theme.WalkTween
import script.YachtMover
import welrivex.StreetLocation

/**
 * Walks [man] along [route], one location after the other (across, then in depth, at his speed);
 * it finishes once he has reached the last one.
 */
class WalkScript(private val man: Engineer, private val route: List<StreetLocation>) : YachtMover() {
    private var index = 0
    private var step: WalkTween? = null

    override fun doStart() {
        man.setAutonomous(false)
        man.setWalking(true)
        next()
    }

    override fun update(ms: Long) {
        val s = step ?: return
        s.tick(ms)
        if (s.isCancelled) cancel() else if (s.isFinished) next()
    }

    private fun next() {
        if (index >= route.size) {
            step = null
            finish()
            return
        }
        val location = route[index++]
        val tween = WalkTween(man)
        tween.setTargetX(location.position)
        tween.setTargetZ(location.posZ)
        step = tween
        tween.start()
    }

    override fun doFinish() {
        man.setAutonomous(true)
    }

    override fun doCancel() {
        step?.cancel()
    }
}
