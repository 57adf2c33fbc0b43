/*
 * Animates a text field over a container: start adds it and listens to the stage ticker, each tick
 * advances elapsed and redraws, and stop detaches both.
 */
package popup

import font.ColorFilter2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import scene.StyledSkinBuilder
import text.FilterFactory
import timer.FrameTicker

/**
 * A short text that pops up over [container], centred at (centerX, centerY): on start it grows
 * from its size to [zoom] times it while fading out over the duration, then it is taken away.
 */
class ClockPopup(skin: StyledSkinBuilder, private val container: DisplayContainer) {
    private val textField: ColorFilter2 = FilterFactory.create(skin.getFontStyle())
    private var centerX = 0f
    private var centerY = 0f
    private var zoom = 2f
    private var duration = 1000L
    private var elapsed = 0L
    private var ticker: FrameTicker? = null
    private val tickListener = EventListener<Long> { dt -> tick(dt) }

    init {
        textField.setInteractive(false)
    }

    fun getTextField(): ColorFilter2 = textField

    fun setCenterX(value: Float) {
        centerX = value
    }

    fun setCenterY(value: Float) {
        centerY = value
    }

    fun setZoom(value: Float) {
        zoom = value
    }

    /** How long the popup shows, ms. */
    fun setDuration(value: Long) {
        duration = value
    }

    fun setDuration(value: Int) = setDuration(value.toLong())

    fun start() {
        container.addChild(textField)
        // Resetting elapsed and drawing once before the first tick shows the text at once, at its
        // own size and fully opaque.
        elapsed = 0
        update()
        val t = container.stage?.ticker
        // Without a stage ticker nothing would advance the popup, so it is removed at once.
        if (t == null) {
            stop()
            return
        }
        ticker = t
        t.onTick.add(tickListener)
    }

    private fun tick(dt: Long) {
        elapsed += dt
        if (elapsed >= duration) {
            stop()
            return
        }
        update()
    }

    private fun update() {
        // Fraction done, from 0 to 1; a duration of 0 or less counts as done. Example: duration
        // 1000, elapsed 250 and zoom 2 give scale 1.25 and alpha 0.75.
        val t = if (duration <= 0) 1f else elapsed.toFloat() / duration
        val tf = textField
        // Scale goes back to 1 before width and height are read, so the pivot is the unscaled
        // centre and the text grows around centerX, centerY.
        tf.scale = 1f
        tf.pivotX = tf.width / 2
        tf.pivotY = tf.height / 2
        tf.scale = 1f + (zoom - 1f) * t
        tf.x = centerX
        tf.y = centerY
        tf.alpha = 1f - t
    }

    private fun stop() {
        ticker?.onTick?.remove(tickListener)
        ticker = null
        if (textField.parent === container) container.removeChild(textField)
    }
}
