package provider

import android.content.Context

/** A source of weather for the app: [id] names it in the weather requests. */
abstract class WeatherProvider(protected val context: Context, val id: String) {
    /** The provider can answer now (e.g. the network is there). */
    abstract fun isAvailable(): Boolean
}
