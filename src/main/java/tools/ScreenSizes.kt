package tools

import android.content.Context

object ScreenSizes {
    /** The display's size in pixels: [width, height]. */
    @JvmStatic
    fun getDisplaySize(context: Context): IntArray {
        val m = context.resources.displayMetrics
        return intArrayOf(m.widthPixels, m.heightPixels)
    }
}
