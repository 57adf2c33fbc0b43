package app.download

import android.content.Context
import android.net.ConnectivityManager
import core.ContextHolder

/**
 * Whether the device has a network connection now, as the system's connectivity service reports it.
 */
object NetworkStatus {
    @JvmStatic
    fun isConnected(): Boolean {
        val cm = ContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isOffline(): Boolean = !isConnected()
}
