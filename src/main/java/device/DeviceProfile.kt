package device

import android.content.res.Resources
import android.view.ViewConfiguration
import core.ContextHolder

/**
 * What the program knows of the device's screen: its density and the touch distances derived from
 * it.
 */
object DeviceProfile {
    /**
     * Pixels per density-independent pixel; 1 until a context is known.
     */
    @JvmStatic
    fun getDensity(): Float = Resources.getSystem().displayMetrics.density.takeIf { it > 0f } ?: 1f

    @JvmStatic
    fun density(): Float = getDensity()

    /**
     * The distance in pixels a touch may wander before it counts as a scroll.
     */
    @JvmStatic
    fun getTouchSlop(): Float {
        val context = try {
            ContextHolder.getContext()
        } catch (e: IllegalStateException) {
            null
        }
        if (context != null) return ViewConfiguration.get(context).scaledTouchSlop.toFloat()
        return 8f * getDensity()
    }

    /**
     * The distance in pixels after which a pressed pointer is dragging.
     */
    @JvmStatic
    fun dragThreshold(): Float = getTouchSlop()

    /**
     * Whether GL work first checks that an EGL context is current.
     */
    @JvmStatic
    fun isGlContextCheckEnabled(): Boolean = true
}
