package platform

import android.content.Context
import kotlin.math.roundToInt

/** Converts dp to pixels for the screen's density. */
object DimenUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
