package androidfont

import android.graphics.Bitmap
import font.CharItem

/**
 * A glyph drawn with android.graphics: the bitmap lives until it is uploaded to the font texture.
 */
class AndroidCharItem(var bitmap: Bitmap?) : CharItem() {
    override fun release() {
        bitmap?.recycle()
        bitmap = null
    }
}
