package app

import android.content.res.Resources

/**
 * State of the running program that drawing code asks for: the device's display scale.
 */
object AppState {
    /** Display density of the device (1 on mdpi, 2 on xhdpi, ...). */
    @JvmStatic
    fun getDeviceScale(): Float = Resources.getSystem().displayMetrics.density.takeIf { it > 0f } ?: 1f
}
