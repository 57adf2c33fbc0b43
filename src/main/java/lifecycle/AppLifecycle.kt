package lifecycle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import core.ContextHolder
import rs.lib.mp.event.Signal

/**
 * The app's screen state: active while the screen is on. It hears the system's screen on/off
 * broadcasts (registered on the application context when first used) and signals each change.
 */
object AppLifecycle {
    val screenOn = Signal<Any?>()
    val screenOff = Signal<Any?>()

    private var active: Boolean

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> setScreenOn(true)
                Intent.ACTION_SCREEN_OFF -> setScreenOn(false)
            }
        }
    }

    init {
        val context = ContextHolder.getContext()
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        active = power?.isInteractive ?: true
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        context.registerReceiver(receiver, filter)
    }

    fun isActive(): Boolean = active

    private fun setScreenOn(value: Boolean) {
        if (active == value) return
        active = value
        if (value) screenOn.dispatch(null) else screenOff.dispatch(null)
    }
}
