/*
 * Draws a checkerboard of translucent squares as a placeholder background and can export it as PNG
 * bytes. `draw` first fills the whole canvas with the darker paint. It then walks columns one tile
 * wide, stamping lighter tiles every two tiles down. Alternate columns start one tile lower, which
 * forms the checker pattern. `renderPng` renders that pattern, plus an optional tinted vector
 * icon, onto a fixed-size bitmap.
 */
package landscape.placeholder

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import icons.IconConstants
import java.io.ByteArrayOutputStream

class CheckerDrawable(private val tileSize: Int) : Drawable() {
    private val bgPaint = Paint()
    private val tilePaint = Paint()
    /**
     * ARGB black with a higher alpha for the base than for the lighter tiles drawn over it.
     */
    private var colorDark = 0x70000000
    private var colorLight = 0x30000000

    init {
        bgPaint.color = colorDark
        tilePaint.color = colorLight
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPaint(bgPaint)

        val b = bounds

        var i = 0
        // The vertical step is two tiles, because each column only draws every other square.
        val n = tileSize shl 1
        var x = b.left
        while(x < b.right) {
            // Every other column is shifted down by one tile to form the checker pattern
            val offset = if (i == 0) 0 else tileSize
            var y = b.top
            while(y < b.bottom) {
                val top = y + offset
                canvas.drawRect(x.toFloat(), top.toFloat(), (x + tileSize).toFloat(), (top + tileSize).toFloat(), tilePaint)
                y += n
            }
            // Toggles between 0 and 1. For example, with tileSize 32, columns at x=0, 64, … start
            // at the top, and columns at x=32, 96, … start at y=32.
            i = i xor 1
            x += tileSize
        }
    }

    override fun setAlpha(alpha: Int) {

    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    override fun getOpacity(): Int = PixelFormat.OPAQUE

    companion object {
        /**
         * With tile size 32 on a 256×256 bitmap, the result is 8 tiles per side.
         */
        fun renderPng(activity: Activity, isSolid: Boolean): ByteArray {
            val drawable = CheckerDrawable(32)
            val scale = 2
            val bitmap = Bitmap.createBitmap(128 * scale, 128 * scale, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            if (isSolid) {
                val doodleDrawable = checkNotNull(VectorDrawableCompat.create(activity.resources, IconConstants.overlayIcon, activity.theme))
                DrawableCompat.setTint(doodleDrawable, 0x70FFFFFF)
                // Inset 64 px on every side, so the icon occupies the centered 128×128 square.
                doodleDrawable.setBounds(64, 64, canvas.width - 64, canvas.height - 64)
                doodleDrawable.draw(canvas);
            }

            var output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, output)
            return output.toByteArray()
        }
    }
}
