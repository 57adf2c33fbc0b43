package hostmodel

import rs.lib.android.billing.IAndroidBillingService
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager

/** The model as the host runs it: the model's managers, loaded by HostLoadTask and started after. */
class HostModel {
    val locationManager: LocationManager
        @JvmName("locationManagerValue") get() = YoModel.locationManager

    fun getLocationManager(): LocationManager = locationManager

    val landscapeManager: LandscapeManager
        get() = YoModel.landscapeManager

    var billingService: IAndroidBillingService? = null

    var isStarted = false
        private set

    /** The look of the home-screen widgets. */
    val widgetContext = yo.widget.WidgetContext().also { YoModel.options.addChild(it) }

    /** The widgets' own locations by widget controller id, with the name each shows. */
    val widgetLocations = HashMap<Int, WidgetLocation>()

    class WidgetLocation(@JvmField var locationId: String?) {
        @JvmField
        var name: String? = null
    }

    fun getWeatherManager(): yo.lib.mp.model.weather.WeatherManager = yo.lib.mp.model.weather.WeatherManager

    fun getWeatherController(): yo.lib.mp.model.weather.WeatherManager = getWeatherManager()

    /** Readies the model for a screen that needs it before the main screen started it. */
    fun prepare() = start()

    /** Makes sure the model is started before a screen reads it. */
    fun ensureLoaded() = start()

    fun start() {
        if (isStarted) return
        isStarted = true
        locationManager.start()
        landscapeManager.start()
    }
}
