package app.clock2

import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import scene.CachedLayoutObject

/**
 * An arrow bitmap in a box of its size that turns about the box's centre: rotation (radians) plus
 * the fixed angle the bitmap is drawn at (setAngle). [filter] is the bitmap, tinted (setColor) and
 * faded (alpha) on its own.
 */
open class ArrowIcon(val filter: Bitmap2) : CachedLayoutObject() {
    private val holder = DisplayContainer()
    private var angle = 0f
    private var turn = 0f

    init {
        holder.addChild(filter)
        addChild(holder)
        validate()
    }

    fun setAngle(value: Float) {
        angle = value
        holder.setRotation(angle + turn)
    }

    override fun getRotation(): Float = turn

    override fun setRotation(value: Float) {
        turn = value
        holder.setRotation(angle + turn)
    }

    override fun doLayout() {
        val w = filter.width
        val h = filter.height
        filter.setX(-w / 2f)
        filter.setY(-h / 2f)
        holder.setX(w / 2f)
        holder.setY(h / 2f)
        resize(w, h, false)
    }
}
