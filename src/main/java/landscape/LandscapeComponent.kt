/*
 * Drives a sized display object from the landscape context's enterFrame signal. Setting active to
 * true subscribes a listener that forwards each DeltaEvent to the subclass's onDeltaEvent, and
 * setting it to false unsubscribes that listener.
 */
package landscape

import app.thunder.ColorTransformHelper
import app.ui.SizedDisplayObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener

abstract class LandscapeComponent(protected val landscapeContext: ColorTransformHelper): SizedDisplayObject() {
    private val deltaListener = object : EventListener<DeltaEvent?> {
        override fun onEvent(value: DeltaEvent?) {
            onDeltaEvent(value as DeltaEvent)
        }
    }
    @get:JvmName("getLandscapeStage")
    val stage get() = landscapeContext.stage
    override var active: Boolean
        get() = super.active
        protected set(value) {
            // Returning on an unchanged value keeps repeated sets from adding the same listener
            // twice.
            if (super.active == value) return
            super.active = value
            if (value) {
                landscapeContext.enterFrame.addListener(deltaListener)
            } else {
                landscapeContext.enterFrame.removeListener(deltaListener)
            }
        }

    abstract protected fun onDeltaEvent(event: DeltaEvent)
}
