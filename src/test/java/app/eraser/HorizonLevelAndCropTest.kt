/*
 * Two Robolectric tests move real views with touch sequences built by drag and then check where
 * the dragged edge ends up. The first gives a PreviewPhotoView a 200x100 bitmap and a 400x300
 * layout, sets the horizon level only after layout, and records each value its listener reports.
 * The second attaches a CropController to a FrameLayout and measures and lays out the container
 * before the photo is set. It then drags the frame's edges, first while the frame is not editable
 * and then while it is, and applies the crop.
 */
package app.eraser

import android.graphics.Bitmap
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import photo.PhotoData
import yo.skyeraser.ui.view.PreviewPhotoView

/** The horizon line and the crop frame, dragged by the finger, stay inside the photo; the crop cuts photo and mask to the frame. */
@RunWith(RobolectricTestRunner::class)
class HorizonLevelAndCropTest {
    /**
     * Sends one DOWN at the start point, then a single MOVE and an UP that are both at the end
     * point. The view therefore sees one jump, not a path. Every event carries time 0 and meta
     * state 0.
     */
    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, fromX, fromY),
                Triple(MotionEvent.ACTION_MOVE, toX, toY), Triple(MotionEvent.ACTION_UP, toX, toY)))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    @Test
    fun horizonDraggedStaysBetweenThresholdAndPhotoBottom() {
        val view = PreviewPhotoView(RuntimeEnvironment.getApplication())
        val changes = mutableListOf<Pair<Float, Boolean>>()
        view.setHorizonLevelListener { fraction, finger -> changes.add(fraction to finger) }
        view.setPhoto(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        view.layout(0, 0, 400, 300)
        view.setHorizonLevel(50f)
        assertEquals(150f, view.thumbVerticalPosition)

        // The drag starts on the thumb at 150 px and goes far below the 300 px view. The level
        // stops at 100, the photo's full height. The listener's last report is fraction 1 with the
        // finger flag true.
        drag(view, 10f, 150f, 10f, 500f)
        assertEquals(100f, view.horizonLevel)
        assertEquals(1f to true, changes.last())
        // With the threshold set to 120, the upward drag to y 0 stops the level at 35 instead of
        // 0.
        view.setMaxHorizonThreshold(120)
        drag(view, 10f, 250f, 10f, 0f)
        assertEquals(35f, view.horizonLevel)
        assertTrue(view.isChanged())
    }

    @Test
    fun frameDraggedWithinPhotoBoundsAndCropCutsPhotoAndMask() {
        val fragment = object : PreviewFragment("crop") {}
        val crop = CropController(fragment)
        val container = FrameLayout(RuntimeEnvironment.getApplication())
        crop.attach(container)
        container.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        container.layout(0, 0, 400, 300)
        val data = PhotoData(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), null)
        data.mask = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)
        crop.setPhoto(data, null)
        val view = container.getChildAt(0)

        // While the frame is not editable, the same left-edge drag leaves the frame covering the
        // whole 400x300 photo, and no change is recorded.
        drag(view, 5f, 150f, 100f, 150f)
        assertEquals(RectF(0f, 0f, 400f, 300f), crop.frame)
        assertFalse(crop.hasChanges())

        crop.setEditable(true)
        // These drags move each edge in turn. The left edge goes from 5 to 100. The right edge is
        // dragged to 600 but stops at the 400 px width. The top is dragged to -40 but stops at 0.
        // The bottom moves from 297 to 250.
        drag(view, 5f, 150f, 100f, 150f)
        drag(view, 395f, 150f, 600f, 150f)
        drag(view, 200f, 3f, 200f, -40f)
        drag(view, 200f, 297f, 200f, 250f)
        assertEquals(RectF(100f, 0f, 400f, 250f), crop.frame)
        assertTrue(crop.hasChanges())

        // The 300x250 frame cuts the 400x300 photo to 300x250. It also cuts the half-size 200x150
        // mask to 150x125, the same region at the mask's scale. Afterwards the frame covers the
        // new photo starting from the origin.
        crop.applyCrop()
        assertEquals(300 to 250, data.bitmap!!.width to data.bitmap!!.height)
        assertEquals(150 to 125, data.mask!!.width to data.mask!!.height)
        assertEquals(RectF(0f, 0f, 300f, 250f), crop.frame)
        assertTrue(fragment.isCropApplied())
    }
}
