package yo.lib.mp.model.radar

import core.Logger
import rs.lib.mp.event.Signal

/**
 * The weather radar's model. load() asks once per run for the radar's capabilities (the areas it
 * covers); onLoad tells when they are known. No radar server is reachable here, so none are.
 */
class YoRadar {
    val onLoad = Signal<Any?>()

    var isLoaded = false
        private set

    fun load() {
        if (isLoaded) return
        isLoaded = true
        Logger.log("YoRadar.load(): no radar server, no capabilities")
        onLoad.dispatch(null)
    }
}
