package x4

import android.graphics.Rect
import android.view.WindowInsets

/** Window insets as plain rectangles. */
object InsetsUtils {
    /** The system bars' insets (left, top, right, bottom). */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getSystemInsets(insets: WindowInsets): Rect =
        Rect(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)

    /** The insets with the system bars' part used up. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun consumeSystemInsets(insets: WindowInsets): WindowInsets = insets.consumeSystemWindowInsets()
}
