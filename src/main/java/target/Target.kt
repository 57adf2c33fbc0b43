package target

import android.graphics.Rect

/**
 * Something on screen that a highlight shape is drawn around; bounds are in its own pixels.
 */
interface Target {
    fun getBounds(): Rect
}
