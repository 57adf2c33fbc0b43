/*
 * Converts dimension resources to dp by dividing pixels by the screen density and rounding: 48px
 * at density 2 gives 24.
 */
package androidutils

import android.content.res.Resources
import kotlin.math.roundToInt

object SizeUtils {
    /** The dimension [id] in dp. */
    @JvmStatic
    fun getDimensionDp(res: Resources, id: Int): Int = (res.getDimension(id) / res.displayMetrics.density).roundToInt()
}
