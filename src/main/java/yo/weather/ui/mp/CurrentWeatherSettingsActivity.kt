package yo.weather.ui.mp

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import config.AppConfig
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager
import yo.weather.ui.mp.map.StationsMapActivity

/**
 * Picks the weather provider of [providerType] ("current" here): "Default" or one of the providers.
 * A changed choice is saved and answered with a result intent (the main screen then reloads). For a
 * place's current weather a last row opens the map of weather stations (StationsMapActivity).
 */
open class CurrentWeatherSettingsActivity(private var providerType: String = WeatherManager.CURRENT) : AppCompatActivity() {
    protected val rows = ArrayList<Pair<String, String?>>()
    private lateinit var list: ListView
    /** The place whose own provider is picked ("extra_location_id"); null picks the app's provider. */
    private var locationId: String? = null
    /** The row that opens the map of weather stations for the place; -1 when not shown. */
    private var stationsRow = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra(EXTRA_PROVIDER_TYPE)?.let { providerType = it }
        locationId = intent.getStringExtra(EXTRA_LOCATION_ID)
        title = AppConfig.get(if (providerType == WeatherManager.CURRENT) "Current weather" else "Weather forecast")
        rows.add(AppConfig.get("Default") to null)
        for (id in PROVIDERS) rows.add(WeatherManager.getShortProviderName(id) to id)
        if (providerType == WeatherManager.CURRENT && locationId != null) {
            stationsRow = rows.size
            rows.add(AppConfig.get("Weather station") to null)
        }
        addRows()
        list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, rows.map { it.first })
        list.setItemChecked(if (stationPlace() != null) stationsRow else rows.indexOfFirst { it.second == getProviderId() }.coerceAtLeast(0), true)
        list.setOnItemClickListener { _, _, position, _ -> onRowClick(position) }
        setContentView(list)
    }

    /** Rows of a subclass, after the providers. */
    protected open fun addRows() {}

    protected open fun onRowClick(position: Int) {
        if (position == stationsRow) {
            startActivityForResult(Intent(this, StationsMapActivity::class.java).putExtra(EXTRA_LOCATION_ID, locationId), 1)
            return
        }
        val id = rows[position].second
        val stationPlace = stationPlace()
        if (id != getProviderId() || stationPlace != null) {
            val location = locationId
            if (location == null) {
                WeatherManager.setProviderId(providerType, id)
                WeatherManager.apply()
                YoModel.options.apply()
            } else {
                YoModel.locationManager.setLocationProviderId(location, providerType, id)
                // a provider picked here is the place's source again, in place of its station
                stationPlace?.stationInfo = null
                YoModel.locationManager.invalidate()
                YoModel.locationManager.apply()
            }
            setResult(RESULT_OK, Intent().putExtra("providerType", providerType).putExtra("providerId", id))
        }
        finish()
    }

    /** A station picked on the map is the place's new source: this screen closes telling so. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        setResult(RESULT_OK)
        finish()
    }

    /** The place's city while a station picked on the map is its current source; null otherwise. */
    private fun stationPlace(): LocationInfo? = if (stationsRow < 0) null
        else LocationInfoCollection.getOrNull(YoModel.locationManager.resolveCityIdOrNull(locationId))?.takeIf { it.stationInfo != null }

    private fun getProviderId(): String? = locationId?.let { YoModel.locationManager.getLocationProviderId(it, providerType) }
        ?: WeatherManager.getProviderId(providerType)

    companion object {
        const val EXTRA_PROVIDER_TYPE = "providerType"
        const val EXTRA_LOCATION_ID = "extra_location_id"
        val PROVIDERS = arrayOf("yr", "foreca")
    }
}
