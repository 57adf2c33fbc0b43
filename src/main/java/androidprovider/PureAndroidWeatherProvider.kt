package androidprovider

import android.content.Context
import provider.WeatherProvider

/** Weather kept on the device only (the last downloaded forecast); always at hand. */
class PureAndroidWeatherProvider(context: Context) : WeatherProvider(context, "pure_android") {
    override fun isAvailable(): Boolean = true
}
