package app.shape

import android.graphics.Canvas
import android.graphics.Paint
import target.Target

/**
 * An outline drawn on a canvas around a target, centred on the draw point.
 */
interface Shape {
    fun setBorderWidth(width: Int)
    fun updateFromMetrics(metrics: Target)
    fun draw(canvas: Canvas, paint: Paint, x: Int, y: Int)
    fun getHeight(): Int
}
