/*
 * Reports this weather source as available only while the device has a connected active network.
 */
package appprovider

import android.content.Context
import android.net.ConnectivityManager
import provider.WeatherProvider

/** Weather from the program's weather server; needs the network. */
class DefaultWeatherProvider(context: Context) : WeatherProvider(context, "default") {
    override fun isAvailable(): Boolean {
        // The safe cast turns a missing connectivity service into unavailable rather than a crash.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // No active network gives null, which is not equal to true, so the result is false.
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }
}
