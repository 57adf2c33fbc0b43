package weatherlist

import config.AppConfig
import core.LandscapeParams
import oh.ViewModelBase
import rs.lib.mp.event.ValueSignal
import uievent.CardLaunchRequest
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather settings of the selected location: a row for its current weather provider (id 0) and
 * one for its forecast provider (id 1), each naming the provider the place uses. Selecting a row asks
 * (observeResult) to open that provider's picker for the place: code 1 current, 2 forecast.
 */
class LocationWeatherViewModel : ViewModelBase() {
    val title = ValueSignal("")
    val items = ValueSignal<List<LocationItem>?>(null)
    private var resultObserver: ((CardLaunchRequest) -> Unit)? = null
    private var locationId = ""

    /** The weather station of the place's city; null when the server's choice is used. */
    val station: StationInfo?
        get() {
            val id = YoModel.locationManager.resolveCityIdOrNull(locationId) ?: return null
            return LocationInfoCollection.getOrNull(id)?.stationInfo
        }

    fun observeResult(f: (CardLaunchRequest) -> Unit) {
        resultObserver = f
    }

    fun load() {
        val manager = YoModel.locationManager
        locationId = manager.resolveId(manager.selectedId)
        title.value = LocationInfoCollection.getOrNull(locationId)?.getName() ?: AppConfig.localize("Weather")
        refresh()
    }

    fun refresh() {
        items.value = listOf(
            createItem(0, "Current weather", WeatherManager.CURRENT),
            createItem(1, "Weather forecast", WeatherManager.FORECAST)
        )
    }

    private fun createItem(id: Int, name: String, requestId: String): LocationItem {
        val item = LocationItem(id, AppConfig.localize(name))
        val providerId = YoModel.locationManager.resolveProviderId(locationId, requestId)
        item.providerId = providerId ?: "default"
        item.defaultName = WeatherManager.getProviderName(providerId) ?: AppConfig.localize("Default")
        return item
    }

    fun select(position: Int) {
        val item = items.value?.getOrNull(position) ?: return
        val params = LandscapeParams()
        params.putString("extra_location_id", locationId)
        resultObserver?.invoke(CardLaunchRequest(if (item.id == 0) 1 else 2, params))
    }

    override fun doRelease() {
        resultObserver = null
        items.clear()
        title.clear()
    }
}
