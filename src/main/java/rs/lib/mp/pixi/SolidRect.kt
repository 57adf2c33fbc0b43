/*
 * Draws a flat-coloured quad on Bitmap2 with no texture: each colour setter zeroes the vertex's
 * four texCoords and writes RGBA floats into colors, four per vertex. Width and height are read
 * back from the spread of the eight vertex coordinates and written through setSize.
 * updateColorTransform merges the parent's composite transform with its own and copies the result
 * into all four vertex colours.
 */
package rs.lib.mp.pixi

import color.ColorTransforms
import math.MathUtils as MathUtil

open class SolidRect : Bitmap2(null) {
    init {
        // Starts as a white 1x1 quad.
        setColor(0xffffff)
        setSize(1f, 1f)
    }

    override var width: Float
        get() = with(checkNotNull(vertices)) {
            // Extent of the four corners' x values at even indices, so corner order does not
            // matter: x values 10, 30, 30, 10 give 20.
            val x = MathUtil.min(this[0], this[2], this[4], this[6])
            MathUtil.max(this[0], this[2], this[4], this[6]) - x
        }
        set(value) {
            setSize(value, height)
        }

    override var height: Float
        get() = with(checkNotNull(vertices)) {
            val y = MathUtil.min(this[1], this[3], this[5], this[7])
            MathUtil.max(this[1], this[3], this[5], this[7]) - y
        }
        set(value) {
            setSize(width, value)
        }

    /**
     * Copies ct[4], ct[5] and ct[6] into the vertex RGB and ct[3] into alpha; the other entries of
     * ct are ignored.
     */
    fun setVertexTransform(vertex: Int, ct: FloatArray) {
        val v = 4 * vertex
        texCoords!![v + 0] = 0f
        texCoords!![v + 1] = 0f
        texCoords!![v + 2] = 0f
        texCoords!![v + 3] = 0f
        colors[v + 0] = ct[4]
        colors[v + 1] = ct[5]
        colors[v + 2] = ct[6]
        colors[v + 3] = ct[3]
    }

    open fun setVertexRgb(vertex: Int, rgb: Int) {
        setVertexRgba(vertex, rgb, 1f)
    }

    fun setVertexRgba(vertex: Int, rgb: Int, alpha: Float) {
        val v = 4 * vertex
        texCoords!![v + 0] = 0f
        texCoords!![v + 1] = 0f
        texCoords!![v + 2] = 0f
        texCoords!![v + 3] = 0f
        // rgb 0xff8000 gives 1.0, about 0.502 and 0.0.
        colors[v + 0] = (rgb ushr 16 and 0xff) / 255f
        colors[v + 1] = (rgb ushr 8 and 0xff) / 255f
        colors[v + 2] = (rgb and 0xff) / 255f
        colors[v + 3] = alpha
    }

    override fun updateColorTransform() {
        var pct: FloatArray? = null
        if (parent != null) pct = parent!!.compositeColorTransform
        var ct: FloatArray?
        if (pct == null) {
            ct = colorTransform
            compositeColorTransform = null
        } else if (colorTransform == null) {
            ct = pct
            compositeColorTransform = null
        } else {
            if (compositeColorTransform == null) {
                compositeColorTransform = ColorTransforms.create()
            }
            ct = ColorTransforms.concat(colorTransform!!, pct, compositeColorTransform!!)
        }
        isColorTransformInvalid = false
        // With neither its own nor a parent transform, the vertex colours stay as last set.
        if (ct == null) return
        setVertexTransform(0, ct)
        setVertexTransform(1, ct)
        setVertexTransform(2, ct)
        setVertexTransform(3, ct)
    }

    /** The colour of corner [vertex], 0xAARRGGBB, as setVertexArgb. */
    fun setVertexColor(vertex: Int, argb: Int) = setVertexArgb(vertex, argb)

    fun setVertexArgb(vertex: Int, argb: Int) {
        // With colorTransform dropped, later updates apply only the parent's transform, and
        // without one they leave these colours alone. 0x80ff0000 gives red 1.0 and alpha about
        // 0.502.
        colorTransform = null
        val v = 4 * vertex
        texCoords!![v + 0] = 0f
        texCoords!![v + 1] = 0f
        texCoords!![v + 2] = 0f
        texCoords!![v + 3] = 0f
        colors[v + 0] = (argb ushr 16 and 0xff) / 255f
        colors[v + 1] = (argb ushr 8 and 0xff) / 255f
        colors[v + 2] = (argb and 0xff) / 255f
        colors[v + 3] = (argb ushr 24 and 0xff) / 255f
    }
}
