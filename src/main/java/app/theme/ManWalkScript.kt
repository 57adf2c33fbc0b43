package app.theme

/**
 * Walks [man] in depth to the target z, facing away (3) or towards the viewer (4). Unless
 * [walkOnly], he stops there a moment (1 to 3 s) before the script is done.
 */
class ManWalkScript(man: Engineer) : WalkTween(man) {
    var walkOnly = false
    private var pause = -1L

    override fun doStart() {
        pause = -1L
        if (!goalZ.isNaN() && goalZ != man.worldZ) man.direction = if (goalZ > man.worldZ) 3 else 4
        man.setWalking(true)
    }

    override fun update(ms: Long) {
        if (pause < 0) {
            super.update(ms)
            return
        }
        pause -= ms
        if (pause <= 0) finish()
    }

    override fun arrive() {
        if (walkOnly) {
            finish()
            return
        }
        man.getBody().stop()
        pause = (1000 + 2000 * random.Random2.nextFloat()).toLong()
    }
}
