package z6

import android.content.res.Configuration
import android.content.res.Resources

/** Facts about the device's screen. */
object DisplayInfo {
    /** A tablet-sized screen (large or bigger). */
    @JvmStatic
    fun isLargeScreen(): Boolean = Resources.getSystem().configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)
}
