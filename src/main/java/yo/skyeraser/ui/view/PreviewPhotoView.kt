/*
 * Shows a bitmap fitted inside the view's insets and lets the user drag a horizontal line that
 * sets the horizon level in photo pixels. setPhoto, setInsets and size changes all rebuild one
 * photo-to-view matrix, which also drives the image matrix and photoRect used for drawing and
 * touch. The line and thumb are drawn, and touches handled, only while a listener is set, crop
 * mode is off and a photo is present. A drag maps the finger's view y back through the inverted
 * matrix and reports it as a fraction of the photo's height.
 */
package yo.skyeraser.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

/**
 * The editor's photo, fitted into the view (inside the insets). In horizon level mode a line with
 * a round thumb marks the horizon; dragging it moves the level (photo pixels), never above the
 * max threshold nor outside the photo.
 */
class PreviewPhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    fun interface HorizonLevelListener {
        fun onHorizonLevelChanged(fraction: Float, finger: Boolean)
    }

    var photo: Bitmap? = null
        private set

    /** Maps photo pixels to view pixels. */
    val photoToView = Matrix()

    /** The photo's bounds in the view. */
    val photoRect = RectF()

    val thumbSize = 24f * resources.displayMetrics.density

    /** The horizon level in photo pixels. */
    var horizonLevel = 0f
        private set

    private val insets = Rect()
    private var listener: HorizonLevelListener? = null
    private var previewChanged: (() -> Unit)? = null
    /**
     * Set by every drag step; only setHorizonLevelChanged clears it.
     */
    private var changed = false
    private var inCropMode = false
    private var maxThreshold = 0
    private var dragging = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xffffffff.toInt()
        strokeWidth = 2f * resources.displayMetrics.density
    }

    init {
        // Without MATRIX scale type the ImageView would ignore imageMatrix, and the bitmap would
        // not line up with photoRect.
        scaleType = ScaleType.MATRIX
    }

    /** The horizon's y in the view. */
    val thumbVerticalPosition: Float
        get() {
            // The matrix only scales and translates, so x has no effect on the mapped y.
            val p = floatArrayOf(0f, horizonLevel)
            photoToView.mapPoints(p)
            return p[1]
        }

    fun setPhoto(bitmap: Bitmap) {
        photo = bitmap
        setImageBitmap(bitmap)
        updateMatrix()
    }

    fun setInsets(value: Rect) {
        insets.set(value)
        updateMatrix()
    }

    fun setPreviewChanged(callback: (() -> Unit)?) {
        previewChanged = callback
    }

    fun setHorizonLevelListener(value: HorizonLevelListener?) {
        listener = value
        invalidate()
    }

    fun setHorizonLevelChanged(value: Boolean) {
        changed = value
    }

    fun isChanged(): Boolean = changed

    fun setHorizonLevel(level: Float) {
        // Neither marks the level as changed nor calls the listener.
        horizonLevel = level
        invalidate()
    }

    fun setInCropMode(value: Boolean) {
        inCropMode = value
        invalidate()
    }

    /** The least view y the horizon may be dragged to. */
    fun setMaxHorizonThreshold(y: Int) {
        maxThreshold = y
    }

    fun release() {
        setImageDrawable(null)
        photo = null
        previewChanged = null
        listener = null
    }

    private fun updateMatrix() {
        val p = photo ?: return
        val w = width - insets.left - insets.right
        val h = height - insets.top - insets.bottom
        // Before layout the size is zero, so nothing is set here; onSizeChanged runs this again.
        if (w <= 0 || h <= 0) return
        // For example, an area of 1000x800 and a 2000x1000 photo give scale min(0.5, 0.8) = 0.5.
        // The photo then shows at 1000x500, shifted down by (800 - 500) / 2 = 150 below
        // insets.top.
        val scale = minOf(w.toFloat() / p.width, h.toFloat() / p.height)
        photoToView.setScale(scale, scale)
        photoToView.postTranslate(insets.left + (w - p.width * scale) / 2, insets.top + (h - p.height * scale) / 2)
        photoRect.set(0f, 0f, p.width.toFloat(), p.height.toFloat())
        photoToView.mapRect(photoRect)
        imageMatrix = photoToView
        previewChanged?.invoke()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    private val levelMode: Boolean
        get() = listener != null && !inCropMode && photo != null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!levelMode) return
        val y = thumbVerticalPosition
        canvas.drawLine(photoRect.left, y, photoRect.right, y, paint)
        canvas.drawCircle(photoRect.centerX(), y, thumbSize / 2, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!levelMode) return super.onTouchEvent(event)
        when (event.actionMasked) {
            // A drag starts only when the finger lands within thumbSize of the line, which is
            // twice the thumb's radius.
            MotionEvent.ACTION_DOWN -> dragging = Math.abs(event.y - thumbVerticalPosition) <= thumbSize
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> if (dragging) {
                // The lower bound is whichever of the photo's top and the threshold lies lower in
                // the view.
                val y = event.y.coerceIn(maxOf(photoRect.top, maxThreshold.toFloat()), photoRect.bottom)
                val inverse = Matrix()
                photoToView.invert(inverse)
                val p = floatArrayOf(0f, y)
                inverse.mapPoints(p)
                horizonLevel = p[1]
                changed = true
                invalidate()
                // For example, a level of 300 in a photo 1000 pixels high reports 0.3; the second
                // argument is true only on release.
                val h = photo?.height ?: 1
                listener?.onHorizonLevelChanged(horizonLevel / h, event.actionMasked == MotionEvent.ACTION_UP)
                if (event.actionMasked == MotionEvent.ACTION_UP) dragging = false
            }
        }
        // Returning true while dragging keeps the rest of the gesture coming here; any other touch
        // goes to ImageView.
        return dragging || super.onTouchEvent(event)
    }
}
