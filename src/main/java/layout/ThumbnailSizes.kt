package layout

import android.content.Context

/** The side, in pixels, of the square landscape thumbnails: a third of the screen width, at most 160 dp. */
object ThumbnailSizes {
    @JvmStatic
    fun computeSize(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return minOf(metrics.widthPixels / 3, (160 * metrics.density).toInt())
    }
}
