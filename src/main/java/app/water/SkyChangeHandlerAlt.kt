package app.water

import rs.lib.mp.event.DeltaEvent

/**
 * Forwards sky change events to [WaterLayer.onSkyChange].
 */
internal class SkyChangeHandlerAlt(private val receiver: WaterLayer) : (DeltaEvent) -> Unit {
    /**
     * Same forwarding as SkyChangeHandler, kept as a separate listener instance.
     */
    override fun invoke(e: DeltaEvent) {
        receiver.onSkyChange(e)
    }
}
