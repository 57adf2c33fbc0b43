package welrivex

import app.theme.Engineer
import rs.lib.mp.pixi.Point2
import script.YachtMover

/**
 * Hooks for subclasses: a man spawned here stands at it and does its activity, the other hooks do
 * nothing, and no walk script is supplied by default.
 */
abstract class VisitorActor: StreetLocation() {

    private val tmpPoint = Point2()

    open var isFinished: Boolean = false

    /** The location is taken (see [isFinished]): men headed for it go elsewhere. */
    var finished: Boolean
        @JvmName("finishedValue") get() = isFinished
        @JvmName("assignFinished") set(value) {
            isFinished = value
        }

    open fun onEnter(man: Engineer) {

    }

    open fun onSpawn(man: Engineer) {
        man.toDisposeOnExit = true
        man.placeAt(this)
        createActivity(man)?.let { man.runScript(it) }
    }

    open fun createWalkScript(man: Engineer, zoomFactor: Float): YachtMover? {
        return null
    }

}
