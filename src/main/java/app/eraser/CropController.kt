/*
 * Shows a photo in a child view of a crop container and keeps a crop frame over it, in photo
 * pixels. Call attach before setPhoto, otherwise nothing is drawn. setPhoto resets the frame to
 * the full photo. CropView's touches move one frame edge. applyCrop replaces the photo and its
 * mask with the framed part and tells the fragment. The inner view reads the shared frame,
 * frameVisible and editable on every draw and touch. release drops the bitmaps, and destroy takes
 * the view out of its container.
 */
package app.eraser

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import photo.PhotoData
import yo.app.R

/**
 * Pan and crop: shows the photo in the crop container with a frame whose nearest edge follows the
 * finger (kept inside the photo); [applyCrop] cuts the photo and its mask to the frame.
 */
class CropController(private val fragment: PreviewFragment) {
    /**
     * Null before attach and after destroy; every use goes through ?., so calls made then change
     * state but draw nothing.
     */
    private var view: CropView? = null
    private var photoData: PhotoData? = null
    private var frameVisible = true
    private var editable = false
    /**
     * Set only by applyCrop, so hasChanges stays true after the frame is reset to the whole
     * cropped photo.
     */
    private var changed = false

    /** The frame, in photo pixels. */
    val frame = RectF()

    fun setFrameVisible(value: Boolean) {
        frameVisible = value
        view?.invalidate()
    }

    fun attach(container: ViewGroup) {
        val v = CropView(container.context)
        container.addView(v, 0, FrameLayout.LayoutParams(-1, -1))
        view = v
    }

    fun setPhoto(data: PhotoData, preview: Bitmap?) {
        photoData = data
        val p = data.bitmap ?: return
        // A frame covering the whole photo means nothing is cropped yet.
        frame.set(0f, 0f, p.width.toFloat(), p.height.toFloat())
        view?.bitmap = preview ?: p
        frameVisible = true
        view?.invalidate()
    }

    fun setEditable(value: Boolean) {
        editable = value
    }

    fun setPreviewVisible(value: Boolean) {
        view?.visibility = if (value) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Returns 0 rather than a menu resource while the controller is not editable.
     */
    fun getMenuRes(): Int = if (editable) R.menu.sky_eraser_done else 0

    /** The frame was moved off the photo's edges or a crop was applied. */
    fun hasChanges(): Boolean {
        val p = photoData?.bitmap ?: return changed
        // For example, with a 1000x800 photo, a frame starting at left 10 counts as a change.
        return changed || frame.left > 0f || frame.top > 0f || frame.right < p.width || frame.bottom < p.height
    }

    fun applyCrop() {
        val data = photoData ?: return
        val p = data.bitmap ?: return
        // Frame values are truncated and clamped to at least 1 pixel inside the photo. For
        // example, a frame of left 100.7 and right 500.2 gives x 100 and w 400.
        val x = frame.left.toInt().coerceIn(0, p.width - 1)
        val y = frame.top.toInt().coerceIn(0, p.height - 1)
        val w = (frame.right.toInt() - x).coerceIn(1, p.width - x)
        val h = (frame.bottom.toInt() - y).coerceIn(1, p.height - y)
        // A full-size result cuts nothing: changed stays false and the fragment is not told.
        if (w == p.width && h == p.height) return
        data.bitmap = Bitmap.createBitmap(p, x, y, w, h)
        val mask = data.mask
        if (mask != null) {
            // The mask may have another resolution, so the crop is scaled. For example, a
            // 2000-wide photo with a 500-wide mask gives sx 0.25, so x 400 and w 800 become 100
            // and 200.
            val sx = mask.width.toFloat() / p.width
            val sy = mask.height.toFloat() / p.height
            data.mask = Bitmap.createBitmap(mask, (x * sx).toInt(), (y * sy).toInt(),
                (w * sx).toInt().coerceIn(1, mask.width - (x * sx).toInt()), (h * sy).toInt().coerceIn(1, mask.height - (y * sy).toInt()))
        }
        // The frame is reset to cover the whole new bitmap, in its own pixels.
        frame.set(0f, 0f, w.toFloat(), h.toFloat())
        changed = true
        fragment.onCropApplied()
        view?.bitmap = data.bitmap
        view?.invalidate()
    }

    fun onConfigurationChanged(config: Configuration) {
        view?.requestLayout()
    }

    fun release() {
        view?.bitmap = null
        photoData = null
    }

    fun destroy() {
        val v = view ?: return
        view = null
        (v.parent as? ViewGroup)?.removeView(v)
    }

    private inner class CropView(context: Context) : View(context) {
        var bitmap: Bitmap? = null
        private val toView = Matrix()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = 0xffffffff.toInt()
            strokeWidth = 2f * resources.displayMetrics.density
        }
        /**
         * The dragged edge: 0 left, 1 top, 2 right, 3 bottom, -1 none. It is chosen on ACTION_DOWN
         * and kept for the moves that follow.
         */
        private var edge = -1

        private fun fit(): Float {
            val b = bitmap ?: return 0f
            // Fits the whole bitmap, centred. For example, a 1000x500 view and a 2000x2000 bitmap
            // give s 0.25, drawn 500x500 at x offset 250.
            val s = minOf(width.toFloat() / b.width, height.toFloat() / b.height)
            toView.setScale(s, s)
            toView.postTranslate((width - b.width * s) / 2, (height - b.height * s) / 2)
            return s
        }

        override fun onDraw(canvas: Canvas) {
            val b = bitmap ?: return
            fit()
            canvas.drawBitmap(b, toView, null)
            if (!frameVisible) return
            val r = RectF(frame)
            toView.mapRect(r)
            canvas.drawRect(r, paint)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val b = bitmap ?: return false
            if (!editable) return false
            val s = fit()
            if (s <= 0f) return false
            val inverse = Matrix()
            toView.invert(inverse)
            val p = floatArrayOf(event.x, event.y)
            inverse.mapPoints(p)
            // Clamping keeps the frame inside the photo.
            val x = p[0].coerceIn(0f, b.width.toFloat())
            val y = p[1].coerceIn(0f, b.height.toFloat())
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                val d = floatArrayOf(Math.abs(x - frame.left), Math.abs(y - frame.top), Math.abs(x - frame.right), Math.abs(y - frame.bottom))
                // On a tie, minByOrNull keeps the first index, so left wins over right.
                edge = d.indices.minByOrNull { d[it] } ?: -1
            }
            // The frame keeps at least 16 view pixels in photo pixels; at s 0.25 that is 64.
            val min = 16f / s
            when (edge) {
                0 -> frame.left = minOf(x, frame.right - min)
                1 -> frame.top = minOf(y, frame.bottom - min)
                2 -> frame.right = maxOf(x, frame.left + min)
                3 -> frame.bottom = maxOf(y, frame.top + min)
            }
            frameVisible = true
            invalidate()
            return true
        }
    }
}
