package yo.lib.mp.model.weather

import core.ContextHolder
import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.weather.cache.WeatherCache

/**
 * The weather side of the model: the weather providers the user picked for current weather and
 * for the forecast (null means the server's default), kept in the options under "weather", and
 * the folder where downloaded weather JSON is cached.
 */
object WeatherManager {
    const val CURRENT = "current"
    const val FORECAST = "forecast"

    private val defaultProviderIds = mapOf(CURRENT to "yr", FORECAST to "yr")

    @JvmField
    val onChange = Signal<Event>()

    /** The weather the user reported last. */
    @JvmField
    val userWeather = UserWeather()

    /** Told of every finished WeatherLoadTask (a TaskEvent of the task). */
    @JvmField
    val onWeatherTaskFinish = Signal<TaskEvent>()

    private val selectedProviderIds = HashMap<String, String?>()
    private var isInvalid = false
    @get:JvmName("cacheValue")
    val cache = WeatherCache()
    private var firstHomeWeatherProviders: FirstHomeWeatherProviders? = null

    @JvmStatic
    fun getCache(): WeatherCache = cache

    /** Reads the cached weather of [locationId] ([requestId] "current" or "forecast") and tells onChange. */
    fun updateWeatherFromCache(locationId: String?, requestId: String) {
        val id = locationId ?: return
        val request = yo.lib.mp.model.YoModel.locationManager.createWeatherRequest(id, requestId)
        if (cache.getRecord(request, true) != null) onChange.dispatch(Event(Event.CHANGE))
    }

    /** The providers the server chose for the first home location; null until there was a home. */
    fun getFirstHomeWeatherProviders(): FirstHomeWeatherProviders? = firstHomeWeatherProviders

    fun createFirstHomeWeatherProviders(homeId: String): FirstHomeWeatherProviders? {
        val providers = FirstHomeWeatherProviders(homeId)
        firstHomeWeatherProviders = providers
        invalidate()
        return providers
    }

    internal fun invalidate() {
        isInvalid = true
    }

    /** The cache folder; by default "weather_cache" in the app's files folder. */
    @JvmStatic
    var weatherCacheDir: String? = null

    @JvmStatic
    fun getWeatherCachePath(): String =
        weatherCacheDir ?: File(ContextHolder.getContext().filesDir, "weather_cache").path

    fun getDefaultProviderId(providerType: String): String? = defaultProviderIds[providerType]

    private val providerNames = mapOf("yr" to "Yr.no", "foreca" to "Foreca", "pws" to "PWS")

    /** The provider's name as shown to the user, e.g. "Yr.no"; an unknown id is shown as it is. */
    @JvmStatic
    fun getShortProviderName(providerId: String): String = providerNames[providerId] ?: providerId

    /** The shown name of the provider; null for no provider. */
    @JvmStatic
    fun getProviderName(providerId: String?): String? = providerId?.let { getShortProviderName(it) }

    /** The provider used for [providerType]: the one chosen, else the server's pick for the first home; null for the default. */
    @JvmStatic
    fun resolveProviderId(providerType: String): String? =
        getProviderId(providerType) ?: firstHomeWeatherProviders?.getProvider(providerType)

    /** The provider chosen for [providerType], null when the default is used. */
    @JvmStatic
    fun getProviderId(providerType: String): String? = selectedProviderIds[providerType]

    @JvmStatic
    fun setProviderId(providerType: String, providerId: String?) {
        val id = if (providerId == getDefaultProviderId(providerType)) null else providerId
        if (selectedProviderIds[providerType] == id) return
        selectedProviderIds[providerType] = id
        isInvalid = true
    }

    /** Tells the listeners of the changes made since the last apply. */
    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch(Event("change"))
    }

    fun readJson(json: JsonObject?) {
        firstHomeWeatherProviders = JsonUtils.getObject(json, "firstHome")?.let { FirstHomeWeatherProviders.fromJson(it) }
        selectedProviderIds.clear()
        val providers = JsonUtils.getObject(json, "providers")
        for (type in listOf(CURRENT, FORECAST)) {
            selectedProviderIds[type] = JsonUtils.getString(providers, type)
        }
        isInvalid = false
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        firstHomeWeatherProviders?.let { it.writeJson(JsonUtils.createChildMap(parent, "firstHome")) }
        if (selectedProviderIds.values.all { it == null }) return
        val providers = JsonUtils.createChildMap(parent, "providers")
        for ((type, id) in selectedProviderIds) {
            JsonUtils.putString(providers, type, id)
        }
    }
}
