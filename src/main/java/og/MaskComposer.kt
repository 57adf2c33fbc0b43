/*
 * Reads the photo's pixels, scales the mask to the photo's size when they differ, cuts each
 * pixel's alpha by the mask and builds a new ARGB_8888 bitmap. The nullable overload only checks
 * its arguments and forwards.
 */
package og

import android.graphics.Bitmap
import android.graphics.Color
import app.eraser.MaskTypes

/** Lays a sky mask (white = sky) over a photo: the sky's pixels become see-through. */
object MaskComposer {
    @JvmStatic
    @JvmName("composeLoaded")
    fun compose(type: Int, photo: Bitmap?, mask: Bitmap?): Bitmap = compose(type, checkNotNull(photo), checkNotNull(mask))

    @JvmStatic
    fun compose(type: Int, photo: Bitmap, mask: Bitmap): Bitmap {
        val w = photo.width
        val h = photo.height
        val pixels = IntArray(w * h)
        photo.getPixels(pixels, 0, w, 0, 0, w, h)
        // PHOTO_SKY skips the mask and returns an unchanged copy of the photo.
        if (type != MaskTypes.PHOTO_SKY) {
            val m = if (mask.width == w && mask.height == h) mask else Bitmap.createScaledBitmap(mask, w, h, true)
            val mp = IntArray(w * h)
            m.getPixels(mp, 0, w, 0, 0, w, h)
            if (m !== mask) m.recycle()
            for (i in pixels.indices) {
                val p = pixels[i]
                val sky = (Color.red(mp[i]) + Color.green(mp[i]) + Color.blue(mp[i])) / 3
                // The mask's brightness is its RGB mean: 255 gives alpha 0, and 128 on alpha 255
                // gives 255*127/255 = 127.
                pixels[i] = (p and 0xffffff) or ((Color.alpha(p) * (255 - sky) / 255) shl 24)
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}
