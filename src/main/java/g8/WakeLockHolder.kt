package g8

import android.content.Context
import android.os.PowerManager
import core.ContextHolder

/** Keeps the CPU awake while the main activity needs it (an alarm ringing over it). */
object WakeLockHolder {
    private var lock: PowerManager.WakeLock? = null

    private fun requireLock(): PowerManager.WakeLock = lock ?: run {
        val pm = ContextHolder.getContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "yowindow:main").apply { setReferenceCounted(false) }.also { lock = it }
    }

    fun acquire() = requireLock().acquire(TIMEOUT_MS)

    fun isHeld(): Boolean = lock?.isHeld == true

    fun release() {
        if (isHeld()) lock?.release()
    }

    private const val TIMEOUT_MS = 10 * 60 * 1000L
}
