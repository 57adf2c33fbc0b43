package media

import android.content.res.Resources

/** The display's metrics: its density relative to the baseline (160 dpi). */
class Metrics(private val density: Float) {
    /** How many pixels a baseline pixel takes on this display. */
    fun factor(): Float = density

    companion object {
        /** The metrics of the device's display. */
        @JvmStatic
        val current: Metrics
            get() = Metrics(Resources.getSystem().displayMetrics.density)
    }
}
