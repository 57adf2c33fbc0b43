package train

import app.street.actor.WheeledActor
import landscape.LandscapeView3
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/**
 * Vans don't handle input themselves; Train forwards motion events that hit a van.
 */
abstract class Van(
    val train: Train,
    landscapeView: LandscapeView3,
    dob: DisplayObject
): WheeledActor(landscapeView, dob) {
    var width = 0f

    init {
        isInteractive = false
    }

    /**
     * Walks the whole display tree so children tagged "mirror" face against the train's direction
     * sign at any depth.
     */
    private fun flipMirrors(dc: DisplayContainer) {
        for (c in dc.children) {
            if (c.data == "mirror") {
                c.scaleX = -train.directionSign.toFloat()
            }
            if (c is DisplayContainer) {
                flipMirrors(c)
            }
        }
    }

    fun init() {
        flipMirrors(container)
    }

    /**
     * Must run after the train's direction changes, otherwise mirrors keep the old orientation.
     */
    fun onDirectionChanged() {
        flipMirrors(container)
    }

    /** A van stands at its own place in the train (its x), not where a world position projects. */
    override val isWorldPositioned: Boolean
        get() = false

    /** The wheels' radius: they turn [tickScale] (1 / radius) radians for each pixel travelled. */
    var height = 0f

    protected val tickScale: Float
        get() = if (height > 0f) 1f / height else 0f

    /** The front ("wheel1") and back ("wheel2") wheels of the van's picture; null when it has none. */
    protected val wheelFront: DisplayObject?
        get() = container.getChildByNameOrNull("wheel1")

    protected val wheelBack: DisplayObject?
        get() = container.getChildByNameOrNull("wheel2")

    /** The shadow and the highlight of the van's picture (tinted with its body); null when none. */
    protected val shadow: DisplayObject?
        get() = container.getChildByNameOrNull("shadow")

    protected val highlight: DisplayObject?
        get() = container.getChildByNameOrNull("highlight")

    private val hitDobs = ArrayList<DisplayObject>()

    /** A hit on [dob] counts as a hit on the van, so the train hands it the pointer events there. */
    protected fun registerDob(dob: DisplayObject) {
        hitDobs.add(dob)
    }

    override fun globalHitTest(x: Float, y: Float): Boolean =
        super.globalHitTest(x, y) || hitDobs.any { it !== this && it.globalHitTest(x, y) }

    /** Colours the van's parts for its distance and the light: on stage and when the light changes. */
    protected open fun onAttached() {
        super.updateColors()
    }

    override fun updateColors() {
        onAttached()
    }

    /** The train stopped or started (see [Train.stopped]). */
    protected open fun onStopChanged() {
    }

    private val stopListener = EventListener<Any?> { onStopChanged() }

    override fun doStageAdded() {
        super.doStageAdded()
        train.stateEvent.addListener(stopListener)
    }

    override fun doStageRemoved() {
        train.stateEvent.removeListener(stopListener)
        super.doStageRemoved()
    }

}
