package yo.lib.mp.model.ui

import config.AppConfig
import yo.lib.mp.model.location.StationInfo

object StationsInfoSummaryUtil {
    /** The line that tells where the current weather comes from: "Weather station: <name>" (a PWS says so). */
    @JvmStatic
    fun buildStationSummary(station: StationInfo): String {
        val kind = AppConfig.localize(if (station.isPws()) "Personal weather station" else "Weather station")
        val name = station.getName() ?: station.getSimpleId() ?: ""
        return if (name.isEmpty()) kind else "$kind: $name"
    }
}
