package street.creature

import app.creature.WalkBehavior
import welrivex.Street

class CreatureCrossing(
    creatureActor: BouncingCreature,
    private val street: Street
) : WalkBehavior(creatureActor) {
    private var entrySide = 0 // default: no specific side
    @JvmField
    var isNotifyExit = true
    fun setEntrySide(entrySide: Int) {
        this.entrySide = entrySide
    }

    /** [isNotifyExit], by its other name. */
    var shouldNotifyExit: Boolean
        get() = isNotifyExit
        set(value) {
            isNotifyExit = value
        }

    /** Where the walk ends across the street (NaN: past the edge of the entry side). */
    private var exitX = Float.NaN

    fun setExitX(x: Float) {
        exitX = x
    }

    /** The walk stops on its target (the exit x) and is done there. */
    var stopAtEntry = false

    override fun onEnd() {
        super.onEnd()

        actor.isLocked = false
        // Exit is reported only for an uninterrupted walk.
        if (!interrupted && entrySide != 0 && isNotifyExit) actor.exited()
    }

    override fun onStart() {
        // The actor stays locked for the whole walk, and onEnd releases it.
        actor.isLocked = true

        // if side is unset, derive it from the walking direction
        if (entrySide == 0) entrySide = if (actor.direction == 2) 2 else 1

        when (entrySide) {
            // The target is half the actor's width past the street edge, so it walks fully off.
            1 -> setTargetX(street.minX - actor.width * 0.5f)
            2 -> setTargetX(street.maxX + actor.width * 0.5f)
        }
        if (!exitX.isNaN()) setTargetX(exitX)
        if (stopAtEntry) hasTarget = true

        super.onStart()
    }
}
