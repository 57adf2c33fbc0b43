package ui

import rs.lib.mp.pixi.SolidRect
import scene.CachedLayoutObject

/**
 * A horizontal progress bar: a track with a bar in its own color filling the part done from
 * the left; progress runs from 0 to 1.
 */
class ProgressIndicator : CachedLayoutObject() {
    private val track = SolidRect()
    private val bar = SolidRect()
    private var progress = 0f

    init {
        addChild(track)
        addChild(bar)
    }

    fun setBarColor(rgb: Int) {
        bar.setColor(rgb)
    }

    fun setTrackColor(rgb: Int) {
        track.setColor(rgb)
    }

    fun setProgress(value: Float) {
        val v = value.coerceIn(0f, 1f)
        if (progress == v) return
        progress = v
        invalidate()
    }

    fun setPercent(value: Float) {
        setProgress(value / 100f)
    }

    override fun doLayout() {
        track.setSize(getWidth(), getHeight())
        bar.setSize(getWidth() * progress, getHeight())
        bar.setVisible(progress > 0f)
    }
}
