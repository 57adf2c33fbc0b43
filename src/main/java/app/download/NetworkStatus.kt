package app.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import core.ContextHolder
import rs.lib.mp.event.Signal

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

    private val onChange = Signal<Any?>()
    private var watching = false

    /** Tells when the device gains or loses its network (on the system's connectivity thread). */
    @JvmStatic
    fun getOnChange(): Signal<Any?> {
        if (!watching) {
            watching = true
            val cm = ContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = onChange.dispatch(null)

                override fun onLost(network: Network) = onChange.dispatch(null)
            })
        }
        return onChange
    }
}
