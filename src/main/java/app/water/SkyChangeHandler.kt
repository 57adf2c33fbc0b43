package app.water

import rs.lib.mp.event.DeltaEvent

/**
 * Forwards sky change events to [WaterLayer.onSkyChange].
 */
internal class SkyChangeHandler(private val receiver: WaterLayer) : (DeltaEvent) -> Unit {
    /**
     * Runs on whatever thread the sky signal fires on; no thread hop happens here.
     */
    override fun invoke(e: DeltaEvent) {
        receiver.onSkyChange(e)
    }
}
