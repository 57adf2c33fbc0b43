package bitmaps

import android.graphics.Bitmap
import android.graphics.Matrix

object BitmapUtils {
    /**
     * [bitmap] turned clockwise by [degrees] (EXIF orientation); the source is recycled when a
     * turned copy is made, and returned as it is for 0.
     */
    @JvmStatic
    fun applyOrientation(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees % 360 == 0) return bitmap
        val m = Matrix()
        m.setRotate(degrees.toFloat())
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        if (result !== bitmap) bitmap.recycle()
        return result
    }
}
