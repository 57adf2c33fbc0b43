package app.theme

import welrivex.Avenue

/**
 * Walks [man] along [avenue] straight to the target point, kept within the avenue's width; with
 * autoStart he sets off walking by himself.
 */
class DebugActions(man: Engineer, private val avenue: Avenue) : WalkTween(man) {

    init {
        isDirect = true
    }

    override fun doStart() {
        if (!goalX.isNaN()) goalX = goalX.coerceIn(avenue.minX, avenue.maxX)
        super.doStart()
    }
}
