package teltebex

import kotlin.math.atan

/**
 * The perspective camera of a landscape's 3D scene: the visible size (in scene units, screen
 * pixels divided by the pixel ratio), the viewport height, the distance to the picture plane and
 * an offset; update() derives the vertical field of view from them.
 */
class Camera {
    private var screenScale = 1f
    private var width = 0f
    private var height = 0f
    private var viewportHeight = 0f
    private var distance = 1f
    private var offsetX = 0f
    private var offsetY = 0f

    /** Vertical field of view in degrees, as of the last update(). */
    var fieldOfView = 0f
        private set

    /** How many screen pixels one scene unit takes. */
    fun setScreenScale(value: Float) {
        screenScale = value
    }

    fun getPixelRatio(): Float = screenScale

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    fun setViewportHeight(value: Float) {
        viewportHeight = value
    }

    fun getViewportHeight(): Float = viewportHeight

    fun setDistance(value: Float) {
        distance = value
    }

    fun getDistance(): Float = distance

    fun setOffset(x: Float, y: Float) {
        offsetX = x
        offsetY = y
    }

    fun update() {
        val h = if (viewportHeight > height) viewportHeight else height
        fieldOfView = if (distance <= 0f) 0f else Math.toDegrees(2.0 * atan(h / 2.0 / distance)).toFloat()
    }
}
