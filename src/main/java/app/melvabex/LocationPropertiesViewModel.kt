/*
 * Drives the location properties screen: onViewCreated stores the params and fills the value
 * signals the view observes (title, geolocation row, make-home flags, landscape name, season
 * picker, forecast rows, location ID row), while plain signals ask the view to navigate, request a
 * permission, show a message, rename, pick a season or take the final result. User actions write
 * to the location manager or LocationInfo records and then recompute the affected states. The
 * mutable state shared by these steps is locationId, the home flag and resolvedLocationId, which
 * backs `location` and must be refreshed before anything reads the title or row text.
 * onViewCreated must run first because the lateinit fields are set there, onBackPressed saves the
 * season and reports a LocationResult, and onDestroyView clears every signal.
 */
package app.melvabex

import viewmodel.BaseViewModel
import core.LandscapeParams
import core.DebugFlags
import core.Logger
import config.AppConfig
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.event.asListener
import uievent.CardLaunchRequest
import uievent.NetworkConfig
import uievent.PermissionRequest
import uievent.UnlockEvent
import result.LocationResult
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.location.climate.SeasonMap
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import yo.lib.mp.model.weather.WeatherManager
import device.DeviceProfile
import device.GeoLocationSupport
import app.permission.AllowAllPolicy
import app.permission.PermissionGate
import app.permission.PermissionResultListener
import app.permission.PermissionType
import app.permission.StorageAccessHolder

/**
 * View model of the location properties screen.
 */
class LocationPropertiesViewModel : BaseViewModel() {

    /**
     * Dispatched only from saveChanges, carrying the edited id and the change flags.
     */
    val resultSignal: Signal<LocationResult> = Signal()

    /**
     * A public var, so it can be replaced; it is consulted for rationale and grant checks before
     * geolocation is turned on.
     */
    var permissions: PermissionGate = AllowAllPolicy()

    val title = ValueSignal("")
    val geoLocationState = ValueSignal(GeoLocationRowState())
    val makeHomeState = ValueSignal(StateFlags())
    val landscapeName = ValueSignal("")
    val seasonState = ValueSignal(SeasonPickerState())
    val navigationSignal = Signal<CardLaunchRequest>()
    val permissionRequestSignal = Signal<PermissionRequest>()
    val messageSignal = Signal<NetworkConfig>()
    val useCurrentLocationSignal = Signal<UnlockEvent>()
    val renameSignal = Signal<String>()
    val seasonSignal = Signal<Int>()
    val titleSignal = Signal<String>()
    val forecastItems = ValueSignal<List<ForecastItem>>(emptyList())
    val locationIdState = ValueSignal(LocationIdRow())

    /**
     * The id being edited; it starts from the params and is replaced by the fixed home id when
     * geolocation is turned off.
     */
    lateinit var locationId: String
        private set
    /**
     * locationId resolved through the location manager, or the last geolocation id while this
     * screen shows geolocation.
     */
    lateinit var resolvedLocationId: String
        private set

    /**
     * Read from the collection on each access, so it follows changes to resolvedLocationId.
     */
    val location: LocationInfo
        get() = LocationInfoCollection.get(resolvedLocationId)

    private lateinit var params: LocationParams

    private var home = false
    private var locationChanged = false
    private var nameChanged = false
    /**
     * Index into SeasonMap.SEASONS, where -1 means no season is set.
     */
    private var seasonIndex = -1
    private var manifestLoadTask: LandscapeManifestLoadTask? = null

    /**
     * Resolves the current location to its city id on each access and throws IllegalStateException
     * when there is none; rename, landscape and season edits go to this record.
     */
    private val locationInfo: LocationInfo
        get() {
            val id = locationManager.resolveCityIdOrNull(location.id)
                ?: throw IllegalStateException("Required value was null.")
            return LocationInfoCollection.get(id)
        }

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    private val stationInfo: StationInfo?
        get() {
            // Unlike locationInfo, this returns null instead of throwing when no city id resolves.
            val id = locationManager.resolveCityIdOrNull(locationId) ?: return null
            return LocationInfoCollection.get(id).stationInfo
        }

    /**
     * True only for the home screen (opened as home, or made home) while geolocation is enabled.
     */
    private val isGeoLocation: Boolean
        get() = home && locationManager.isGeoLocationEnabled

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    fun onViewCreated(params: LocationParams) {
        this.params = params
        this.home = params.home
        locationId = params.locationId
        Logger.i(TAG, "onViewCreated: locationId=$locationId")
        // The id must be resolved before update(), because the title and geolocation row read
        // `location`, which depends on resolvedLocationId.
        updateResolvedLocationId()
        update()
        updateMakeHomeState()
        loadLandscapeIfNeeded()
        // The index must be computed before updateSeasonState, which maps it to the picker's name
        // and hasSeason flag.
        updateSeasonIndex()
        updateSeasonState()
        updateForecastItems()
        updateLocationIdState()
    }

    fun onBackPressed() {
        Logger.i(TAG, "onBackPressed")
        // saveChanges is called only from here, so season edits and the result are delivered on
        // back press.
        saveChanges()
    }

    fun onDestroyView() {
        Logger.i(TAG, "onDestroyView")
        // Calls clear() on each of the fifteen signals the class declares.
        title.clear()
        geoLocationState.clear()
        permissionRequestSignal.clear()
        navigationSignal.clear()
        messageSignal.clear()
        useCurrentLocationSignal.clear()
        resultSignal.clear()
        makeHomeState.clear()
        renameSignal.clear()
        landscapeName.clear()
        seasonState.clear()
        seasonSignal.clear()
        titleSignal.clear()
        locationIdState.clear()
        forecastItems.clear()
    }

    fun onLandscapeClick() {
        Logger.i(TAG, "onLandscapeClick")
        navigationSignal.dispatch(CardLaunchRequest(12))
    }

    fun onLandscapeSelected(landscapeId: String) {
        val info = locationInfo
        // The landscape is written to the city record and applied, then the name and manifest are
        // refreshed for the new id.
        info.landscapeId = landscapeId
        info.apply()
        loadLandscapeIfNeeded()
    }

    fun onMakeHomeClick() {
        Logger.i(TAG, "onMakeHomeClick")
        // Fixes this location as home with geolocation off; because home becomes true, the title
        // turns to "Home" and the make-home button stops being ready.
        locationManager.isGeoLocationOn = false
        locationManager.fixedHomeId = locationId
        locationChanged = true
        home = true
        updateResolvedLocationId()
        update()
        updateMakeHomeState()
    }

    fun onHasSeasonChanged(hasSeason: Boolean) {
        // Turning the season off sets the index to -1, so saveChanges stores a null seasonId;
        // turning it on leaves the index alone and only sends a display title.
        if (!hasSeason) {
            seasonIndex = -1
            updateSeasonState()
            return
        }
        val name =
            if (isGeoLocation) AppConfig.localize("Current Location")
            else location.formatTitle()
        titleSignal.dispatch(name)
    }

    fun onSeasonClick() {
        seasonSignal.dispatch(seasonIndex)
    }

    fun onRenameClick() {
        Logger.i(TAG, "onRenameClick")
        renameSignal.dispatch(locationInfo.name)
    }

    fun onNameChanged(text: String) {
        // nameChanged stays true once set, even if the name is later changed back.
        if (locationInfo.name != text) nameChanged = true
        locationInfo.name = text
        locationInfo.apply()
        updateTitle()
        updateGeoLocationState()
    }

    fun onSeasonPickerShown() {
        seasonSignal.dispatch(seasonIndex)
    }

    fun onSeasonConfirmed() {
        // The state object is changed in place and reassigned; the picker is given index 0 when no
        // season was chosen yet.
        val current = seasonState.value
        current.hasSeason = true
        seasonState.value = current
        seasonSignal.dispatch(if (seasonIndex < 0) 0 else seasonIndex)
    }

    fun onSeasonSelected(seasonIdIndex: Int) {
        Logger.i(TAG, "onSeasonSelected: $seasonIdIndex")
        // The index is stored without a range check, and updateSeasonState indexes SEASONS with
        // it, so it must be below that list's size.
        seasonIndex = seasonIdIndex
        updateSeasonState()
    }

    fun onUseCurrentLocationChanged(checked: Boolean) {
        Logger.i(TAG, "onUseCurrentLocation: $checked")
        // When a rationale is wanted, the switch is forced back to unchecked and UnlockEvent(true)
        // is sent; no geolocation setting changes.
        if (checked && permissions.shouldShowRationale(PermissionType.LOCATION)) {
            // The same instance is reassigned, so dispatchValue() is called explicitly after it.
            val fail = geoLocationState.value
            fail.checked = false
            geoLocationState.value = fail
            geoLocationState.dispatchValue()
            useCurrentLocationSignal.dispatch(UnlockEvent(true))
            return
        }
        // On non-touch devices this branch runs for unchecking too, so the switch is reset and a
        // card is requested instead of toggling.
        if (!DeviceProfile.current.isTouch) {
            navigationSignal.dispatch(CardLaunchRequest(11))
            val fail = geoLocationState.value
            fail.checked = false
            geoLocationState.value = fail
            geoLocationState.dispatchValue()
            return
        }
        if (checked) enableGeoLocation() else disableGeoLocation()
    }

    fun onForecastItemClick(i: Int) {
        // Throws IllegalArgumentException for any id other than "current" or "forecast", and i
        // must be a valid index into forecastItems.
        val id = forecastItems.value[i].id
        val cardId = when (id) {
            "current" -> 13
            "forecast" -> 14
            else -> throw IllegalArgumentException("Unknown id - $id")
        }
        val e = LandscapeParams()
        // Passes locationId, not resolvedLocationId, to the opened card.
        e.putString("extra_location_id", locationId)
        navigationSignal.dispatch(CardLaunchRequest(cardId, e))
    }

    fun onActivityResult(requestCode: Int) {
        // These codes match the card ids used by onForecastItemClick, so returning from either
        // forecast card rebuilds the rows.
        if (requestCode == 13 ||
            requestCode == 14
        ) updateForecastItems()
    }

    fun hasForecastItems(): Boolean = forecastItems.value.isNotEmpty()

    fun loadLandscapeManifest(landscapeId: String) {
        Logger.i(TAG, "loadLandscapeManifest: $landscapeId")
        // Only remote landscapes are loaded, and a load already in progress makes this return
        // without starting another.
        if (!LandscapeInfo.isRemote(landscapeId) || manifestLoadTask != null) return
        val task = LandscapeManifestLoadTask(landscapeId)
        task.onFinishSignal.addListener(rs.lib.mp.event.asListener {
            // On finish, success or not, the listener detaches and frees the slot for a new load;
            // only success refreshes the name.
            task.onFinishSignal.clear()
            manifestLoadTask = null
            if (!task.isSuccess) return@asListener
            updateLandscapeName()
        })
        manifestLoadTask = task
        task.start()
    }

    // -------------------------------------------------------------------------
    // Private
    // -------------------------------------------------------------------------

    private fun update() {
        updateTitle()
        updateGeoLocationState()
    }

    private fun updateResolvedLocationId() {
        // Throws when the manager cannot resolve the id; with geolocation active, a known last
        // geolocation id takes precedence.
        resolvedLocationId =
            locationManager.resolveId(locationId) ?: throw IllegalStateException("Required value was null.")
        if (isGeoLocation && locationManager.lastGeoLocationId != null)
            resolvedLocationId = locationManager.lastGeoLocationId!!
    }

    private fun updateTitle() {
        // Geolocation wins over home, and home wins over the location's own name.
        title.value = when {
            isGeoLocation -> AppConfig.localize("Current Location")
            home -> AppConfig.localize("Home")
            else -> location.getName()
        }
    }

    private fun updateGeoLocationState() {
        // A screen for a location that is not home gets a hidden, unchecked row.
        if (!home) {
            geoLocationState.value = GeoLocationRowState.createDefault()
            return
        }
        val state = GeoLocationRowState()
        state.visible = true
        val supported = GeoLocationSupport.instance.isSupported
        // Checked needs all three conditions: a home screen with geolocation enabled on a
        // non-touch device is visible but unchecked.
        state.checked = isGeoLocation && supported && DeviceProfile.current.isTouch
        state.text = location.formatTitleWithSubtitle()
        geoLocationState.value = state
    }

    private fun updateLandscapeName() {
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        // The name stays empty when the info or its manifest is missing; loadLandscapeIfNeeded
        // uses that emptiness to start a manifest load.
        var name = ""
        if (info?.hasManifest == true) {
            name = info.manifest.name ?: ""
            name = AppConfig.localize(name)
        }
        landscapeName.value = name
    }

    private fun updateSeasonIndex() {
        val seasonId =
            if (isGeoLocation) locationManager.geoLocationInfo.seasonId
            else locationInfo.seasonId
        seasonIndex = if (seasonId != null) SeasonMap.SEASONS.indexOf(seasonId) else -1
    }

    private fun updateSeasonState() {
        val state = SeasonPickerState()
        // The picker is enabled only in dev mode.
        state.enabled = DebugFlags.devMode
        val seasonId = if (seasonIndex < 0) null else SeasonMap.SEASONS[seasonIndex]
        // With no season the name still uses the "winter" key, while hasSeason stays false: index
        // -1 gives a null seasonId, then key "winter" and hasSeason false.
        val key = seasonId ?: "winter"
        val nameKey = SeasonMap.SEASON_NAMES[key] ?: ""
        state.seasonName = AppConfig.localize(nameKey)
        state.hasSeason = seasonId != null
        seasonState.value = state
    }

    private fun updateForecastItems() {
        // A geolocation home shows no forecast rows, so hasForecastItems() then returns false.
        if (isGeoLocation) {
            forecastItems.value = emptyList()
        } else {
            val items = mutableListOf<ForecastItem>()
            val confSubtitle = WeatherManager.getProviderName(
                locationManager.resolveProviderId(locationId, "current")
            ) ?: ""
            // The current-weather summary comes from the station when one exists, and otherwise
            // from the provider name.
            val summary = if (stationInfo != null)
                StationsInfoSummaryUtil.buildStationSummary(stationInfo
                    ?: throw IllegalStateException("Required value was null.")
                ) else confSubtitle
            items.add(ForecastItem("current",
                AppConfig.localize("Current weather"), summary, stationInfo))
            val fcProviderId = WeatherManager.getProviderName(
                locationManager.resolveProviderId(locationId, "forecast")
            ) ?: ""
            // The forecast row carries only the provider name and no station.
            items.add(ForecastItem("forecast",
                AppConfig.localize("Weather forecast"), fcProviderId))
            forecastItems.value = items
        }
        // Dispatched in both branches, including the empty list.
        forecastItems.dispatchValue()
    }

    private fun disableGeoLocation() {
        Logger.i(TAG, "onGeoLocationDisable")
        // Uses the last geolocation id as the new fixed home if there is one, otherwise keeps the
        // existing fixed home, and throws when both are null.
        var homeId = locationManager.fixedHomeId
        val lastGeoId = locationManager.lastGeoLocationId
        if (lastGeoId != null) {
            locationManager.fixedHomeId = lastGeoId
            homeId = lastGeoId
        }
        locationManager.isGeoLocationOn = false
        locationId = homeId ?: throw IllegalStateException("Required value was null.")
        updateResolvedLocationId()
        update()
        updateForecastItems()
        // Set after the refresh so homeChanged can be reported on back press.
        locationChanged = true
    }

    private fun enableGeoLocation() {
        Logger.i(TAG, "onGeoLocationEnable")
        // Repeats the non-touch guard, since this method is also re-entered from the permission
        // callback.
        if (!DeviceProfile.current.isTouch) {
            val fail = geoLocationState.value
            fail.checked = false
            geoLocationState.value = fail
            geoLocationState.dispatchValue()
            navigationSignal.dispatch(CardLaunchRequest(11))
            return
        }
        // Asks for the permission only when no rationale is needed and it is not yet granted; a
        // positive result calls this method again, and an empty or rejected result unchecks the
        // switch.
        if (!permissions.shouldShowRationale(PermissionType.LOCATION)
            && !permissions.isGranted(PermissionType.LOCATION)
        ) {
            val request = PermissionRequest(arrayOf(PermissionType.LOCATION))
            request.listener = object : PermissionResultListener {
                override fun onRequestResult(results: IntArray) {
                    val ok = results.isNotEmpty() &&
                            StorageAccessHolder.permissionPolicy.resultCheck.onRequestResult(results)
                    if (ok) enableGeoLocation()
                    else {
                        val fail = geoLocationState.value
                        fail.checked = false
                        geoLocationState.value = fail
                        geoLocationState.dispatchValue()
                    }
                }
            }
            permissionRequestSignal.dispatch(request)
            return
        }
        // Once permitted, geolocation is switched on and the same refreshes as onViewCreated
        // follow, except the make-home and location ID rows, then a message names the current
        // location.
        locationManager.isGeoLocationOn = true
        locationChanged = true
        updateResolvedLocationId()
        update()
        loadLandscapeIfNeeded()
        updateSeasonIndex()
        updateSeasonState()
        updateForecastItems()
        val message = AppConfig.localize("Current Location") +
                ": " + location.formatTitleWithSubtitle()
        messageSignal.dispatch(NetworkConfig(message, false))
    }

    private fun saveChanges() {
        // The season is saved only while hasSeason is true and the index is valid; otherwise null
        // is written, clearing it.
        val seasonId =
            if (seasonState.value.hasSeason && seasonIndex >= 0) SeasonMap.SEASONS[seasonIndex]
            else null
        if (isGeoLocation) {
            val info = locationManager.geoLocationInfo
            info.seasonId = seasonId
            info.apply()
        } else {
            val info = locationInfo
            info.seasonId = seasonId
            info.apply()
        }
        // The manager is invalidated and applied after the per-location record is written.
        locationManager.invalidate()
        locationManager.apply()
        val result = LocationResult()
        result.locationId = locationId
        // homeChanged is true only when home or geolocation settings changed and the screen is
        // home; onMakeHomeClick sets both.
        result.homeChanged = locationChanged and home
        result.nameChanged = nameChanged
        resultSignal.dispatch(result)
    }

    private fun loadLandscapeIfNeeded() {
        updateLandscapeName()
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        // A manifest load starts only when no name is known yet, the landscape is remote and no
        // load is running.
        if (landscapeName.value.isEmpty() && LandscapeInfo.isRemote(landscapeId) && manifestLoadTask == null) {
            loadLandscapeManifest(landscapeId)
        }
    }

    private fun updateLocationIdState() {
        // The row gets an id only in dev mode; null marks it as unset.
        val id: String? =
            if (DebugFlags.devMode) resolvedLocationId else null
        // The row is changed in place, so dispatchValue() is needed to notify observers.
        locationIdState.value.setLocationId(id)
        locationIdState.dispatchValue()
    }

    private fun updateMakeHomeState() {
        val state = StateFlags()
        // The make-home button is ready only while this location is not home, and it is always
        // active.
        state.ready = !home
        state.active = true
        makeHomeState.value = state
    }

    /**
     * Nothing to release here; signal cleanup happens in onDestroyView.
     */
    override fun onDispose() {}

    companion object {
        private const val TAG = "LocationPropertiesViewModel"
    }
}
