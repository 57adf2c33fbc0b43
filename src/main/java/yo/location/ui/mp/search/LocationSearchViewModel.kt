package yo.location.ui.mp.search

import androidx.lifecycle.ViewModel
import app.download.HttpRequestTask
import config.AppConfig
import java.io.IOException
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import location.LocationPermissions
import result.LocationResult
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.json.JsonUtils
import search.LocationSearchResult
import viewmodel.PermissionDialogState
import viewmodel.ToastState
import viewmodel.WindowTransitionState
import weather.WeatherLoadController
import weatherlist.WeatherInfo
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.location.ui.mp.search.LocationSearchController.State

/**
 * The location search: asks the location server for the places named as the query (with no
 * query, lists the known locations), and hands the chosen one (or home, found by geo location) to the screen that opened the search.
 */
class LocationSearchViewModel : ViewModel() {
    private var initialHomeSearch = false
    val query = ValueSignal("")
    val items = ValueSignal<List<LocationInfo>>(emptyList())
    /** True: close with the exit animation. */
    val onCloseRequest = Signal<Boolean>()
    val onLocationSelected = Signal<LocationSearchResult>()
    val onOpenWindow = Signal<WindowTransitionState>()
    val onRequestPermission = Signal<PermissionDialogState>()
    val onOpened = Signal<Any?>()
    val onClosed = Signal<Any?>()
    val onToast = Signal<ToastState>()
    /** The search must be built again (e.g. home changed). */
    val onReset = Signal<Any?>()
    /** What the search view shows: the editor's hint and the "my location" button. */
    val controller = LocationSearchController()
    /** The current weather of the known places listed (their rows show it). */
    val weatherLoadController = WeatherLoadController()

    init {
        controller.hint.value = AppConfig.localize("Search")
        controller.geoLocationButtonModel.text = AppConfig.localize("Current location")
        controller.geoLocationButtonModel.isVisible = true
        controller.onGeoLocationRequest.subscribe { selectHome() }
    }

    fun init(isInitialHomeSearch: Boolean) {
        initialHomeSearch = isInitialHomeSearch
        search(query.value)
    }

    fun isInitialHomeSearch(): Boolean = initialHomeSearch

    /** The search asked of the server now; an answer to an earlier one is dropped. */
    private var searchTask: HttpRequestTask? = null

    fun search(text: String) {
        query.value = text
        searchTask?.cancel()
        searchTask = null
        val q = text.trim()
        if (q.isEmpty()) {
            val known = LocationInfoCollection.getMap().values.sortedBy { it.name }
            // the same places, one perhaps renamed, are shown again too
            if (items.value == known) items.dispatchValue()
            items.value = known
            loadWeather(items.value)
            controller.state.value = State.STATE_DEFAULT
            return
        }
        controller.state.value = State.STATE_PROGRESS
        val task = object : HttpRequestTask("http://weather.${YoModel.rootDomain}/search?q=${URLEncoder.encode(q, "UTF-8")}") {
            @Volatile
            var json: JsonObject? = null

            override fun onResponse(response: Response) {
                json = JsonUtils.parseObject(response.body?.string()) ?: throw IOException("search answer is not a JSON object")
            }
        }
        searchTask = task
        task.onFinishSignal.addOnce {
            if (searchTask !== task) return@addOnce
            searchTask = null
            val found = JsonUtils.getArray(task.json, "items")
            if (task.error != null || found == null) {
                controller.state.value = State.STATE_ERROR
                return@addOnce
            }
            items.value = found.mapNotNull { item -> LocationInfo(null).takeIf { it.readJson(JsonUtils.toJsonObject(item)) } }
            loadWeather(items.value)
            controller.state.value = if (items.value.isEmpty()) State.STATE_NO_RESULTS else State.STATE_DEFAULT
        }
        task.start()
    }

    /** Loads the current weather of the known places among [infos] that have none up to date. */
    private fun loadWeather(infos: List<LocationInfo>) {
        weatherLoadController.removeStaleTasks()
        for (info in infos) {
            val id = info.id ?: continue
            if (LocationInfoCollection.getOrNull(id) == null || weatherLoadController.isLoading(id)) continue
            if (weatherLoadController.getCurrentWeather(id)?.isUpdated != true) weatherLoadController.loadWeather(id)
        }
    }

    /** What the row of a known place shows of its current weather: temperature and icon; null while none. */
    fun getWeather(locationId: String?): WeatherInfo? {
        if (locationId == null || LocationInfoCollection.getOrNull(locationId) == null) return null
        val weather = weatherLoadController.getCurrentWeather(locationId) ?: return null
        return WeatherInfo(weather.temperature, weather.iconIndex)
    }

    override fun onCleared() {
        super.onCleared()
        searchTask?.cancel()
        searchTask = null
        weatherLoadController.clear()
    }

    /** The user asks again after an error. */
    fun retry() = search(query.value)

    fun select(info: LocationInfo) = onLocationSelected.dispatch(LocationSearchResult(info.id, false))

    /** Home where geo location finds the user: asks for the location permission first. */
    fun selectHome() {
        onRequestPermission.dispatch(PermissionDialogState(LocationPermissions.getPermissions()) { results ->
            if (results.isNotEmpty() && results.all { it == 0 }) {
                YoModel.locationManager.setGeoLocationEnabled(true)
                onLocationSelected.dispatch(LocationSearchResult("#home", true))
            } else {
                onToast.dispatch(ToastState(AppConfig.localize("Location permission denied")))
            }
        })
    }

    fun openProperties(info: LocationInfo) =
        onOpenWindow.dispatch(WindowTransitionState(9, mapOf("locationId" to info.id, "home" to (info.id == YoModel.locationManager.resolveHomeId()))))

    fun openVoiceSearch() = onOpenWindow.dispatch(WindowTransitionState(13))

    fun onSpeechResult(text: String) = search(text)

    /** Back from the system location settings: geo location may be on now. */
    fun onLocationSettingsResult() = search(query.value)

    fun onLocationPropertiesChanged(result: LocationResult?) {
        if (result?.homeChanged == true) onReset.dispatch(null) else search(query.value)
    }

    /** Selects the location the search gave and closes the search. */
    fun applyResult(result: LocationSearchResult) {
        val manager = YoModel.locationManager
        manager.selectLocation(result.getLocationId() ?: "#home", true)
        manager.apply()
        onCloseRequest.dispatch(true)
    }

    /** Back closes the search (there is always a home: resolveHomeId). */
    fun onBackPressed(): Boolean {
        onCloseRequest.dispatch(true)
        return true
    }
}
