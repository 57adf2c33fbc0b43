/*
 * Converts between dp and pixels by the display density; the integer forms round to the nearest
 * whole value.
 */
package platform

import android.content.Context
import kotlin.math.roundToInt

/** Converts dp to pixels for the screen's density. */
object DimenUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun toPixels(context: Context, dp: Int): Int = dpToPx(context, dp)

    /**
     * Example: 45 px at density 3 gives 15 dp, and 10 px gives 3.33, which rounds to 3.
     */
    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun dpToPxFloat(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
