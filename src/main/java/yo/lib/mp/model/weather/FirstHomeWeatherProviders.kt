/*
 * Keeps, for one first-home location id, the provider id chosen per provider type, and round-trips
 * it through a JSON map. setProvider stores a value and invalidates WeatherManager only when it
 * differs from what is held. writeJson writes "id" and every stored type, while fromJson rebuilds
 * from "id" and only the current and forecast keys.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * The weather providers the server picked for the first home location, by provider type ("current",
 * "forecast"); null means the server's default. Kept in the weather options.
 */
class FirstHomeWeatherProviders(private val firstHomeId: String) {
    private val providerIds = HashMap<String, String?>()

    fun getFirstHomeId(): String = firstHomeId

    fun getProvider(providerType: String): String? = providerIds[providerType]

    fun setProvider(providerType: String, providerId: String?) {
        // The containsKey check means a null for a type not yet held still counts as a change: it
        // is stored and triggers invalidation.
        if (providerIds.containsKey(providerType) && providerIds[providerType] == providerId) return
        providerIds[providerType] = providerId
        WeatherManager.invalidate()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "id", firstHomeId)
        for ((type, id) in providerIds) JsonUtils.putString(map, type, id)
    }

    companion object {
        fun fromJson(json: JsonObject): FirstHomeWeatherProviders? {
            val id = JsonUtils.getString(json, "id") ?: return null
            val p = FirstHomeWeatherProviders(id)
            for (type in listOf(WeatherManager.CURRENT, WeatherManager.FORECAST)) {
                if (JsonUtils.hasKey(json, type)) p.providerIds[type] = JsonUtils.getString(json, type)
            }
            return p
        }
    }
}
