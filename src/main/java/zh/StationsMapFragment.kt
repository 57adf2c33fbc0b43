package zh

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import map.api.MarkerApi
import map.api.MarkerOptions
import map.api.Scene
import rs.lib.mp.event.Signal
import yo.host.map.YoGoogleMap
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/**
 * Body of StationsMapActivity: the map of the weather stations around the place (where they stand)
 * and the ones the program knows (each known place's station, at that place), centred on the place of "extra_location_id". A tap on a station's marker
 * makes it the place's current weather station and closes the screen.
 */
class StationsMapFragment : Fragment() {
    lateinit var map: YoGoogleMap
        private set
    private val stations = HashMap<String, StationInfo>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        map = YoGoogleMap(requireActivity())
        @Suppress("UNCHECKED_CAST")
        (map.getOnMapReady() as Signal<Any?>).add { showStations() }
        map.createMapAndLoadAsync(0)
        return FrameLayout(inflater.context)
    }

    private fun showStations() {
        val locationId = arguments?.getString(CurrentWeatherSettingsActivity.EXTRA_LOCATION_ID) ?: return
        val info = LocationInfoCollection.getOrNull(YoModel.locationManager.resolveCityIdOrNull(locationId)) ?: return
        map.moveCamera(Scene(info.earthPosition.latitude, info.earthPosition.longitude), 0)
        // the stations around the place, where they stand
        for (station in info.serverInfo.stations) {
            if (station.latitude.isNaN() || station.longitude.isNaN()) continue
            val position = Scene(station.latitude.toDouble(), station.longitude.toDouble())
            stations[map.addMarkerFromResource(MarkerOptions(position, station.getName())).getId()] = station
        }
        for (place in LocationInfoCollection.getMap().values.toList()) {
            val station = place.stationInfo ?: place.serverInfo.getStationInfo() ?: continue
            if (stations.values.any { it.getId() == station.getId() }) continue
            val position = Scene(place.earthPosition.latitude, place.earthPosition.longitude)
            stations[map.addMarkerFromResource(MarkerOptions(position, station.getName())).getId()] = station
        }
        map.setOnMarkerClickListener { marker: MarkerApi -> pick(info.id!!, stations[marker.getId()]) }
    }

    private fun pick(locationId: String, station: StationInfo?): Boolean {
        station ?: return false
        LocationInfoCollection.get(locationId).stationInfo = station
        YoModel.locationManager.invalidate()
        YoModel.locationManager.apply()
        requireActivity().setResult(Activity.RESULT_OK)
        requireActivity().finish()
        return true
    }
}
