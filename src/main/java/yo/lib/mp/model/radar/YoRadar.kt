package yo.lib.mp.model.radar

import config.AppConfig
import core.Logger
import rs.lib.mp.event.Signal
import yo.lib.mp.model.location.LocationInfo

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

    companion object {
        /** The radar map's tiles are worldwide: any place with a known position has a radar. */
        @JvmStatic
        fun isRadarAvailable(info: LocationInfo): Boolean =
            info.earthPosition.let { !it.latitude.isNaN() && !it.longitude.isNaN() }

        @JvmStatic
        fun findRadarLabel(info: LocationInfo): String = AppConfig.get("Rain radar")

        /** The IconMap id of the radar's icon. */
        @JvmStatic
        fun findRadarIconId(info: LocationInfo): String = "radar_grey"
    }
}
