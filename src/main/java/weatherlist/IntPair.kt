package weatherlist

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager

/** A provider settings session for the selected location: init() reads it, apply() tells of the changes. */
class IntPair {
    private var location: LocationInfo? = null

    fun init() {
        val manager = YoModel.locationManager
        location = LocationInfoCollection.get(manager.resolveId(manager.selectedId))
    }

    fun getLocation(): LocationInfo = checkNotNull(location) { "init() not called" }

    fun apply() {
        WeatherManager.apply()
        YoModel.options.apply()
    }
}
