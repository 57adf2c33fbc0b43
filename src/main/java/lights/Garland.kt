package lights

import newyear.NewYearMonitor
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import timer.FrameTicker

/**
 * A string of light bulbs (the children of [container]) hung for the New Year holidays: shown
 * only while [newYearMonitor] says it is New Year. While playing, the bulbs chase: every
 * [STEP_MS] of the [ticker]'s frames the lit pattern moves on by one bulb, each third bulb
 * dark. At night lit bulbs glow in their own colour; otherwise they take the light of the moment.
 */
class Garland(private val container: DisplayContainer, private val ticker: FrameTicker) {
    var isPlay = false
        set(value) {
            if (field == value) return
            field = value
            if (value) ticker.onTick.add(tick) else ticker.onTick.remove(tick)
        }

    var newYearMonitor: NewYearMonitor? = null
        set(value) {
            field?.onChange?.remove(monitorListener)
            field = value
            value?.onChange?.add(monitorListener)
            updateVisibility()
        }

    /** How far the chase has gone, in bulbs. */
    var phase = 0
        private set

    private var elapsed = 0L
    private var colorMatrix: FloatArray? = null
    private var isNight = false

    private val tick = EventListener<Long> { dt -> advance(dt) }
    private val monitorListener = EventListener<Any?> { updateVisibility() }

    init {
        updateVisibility()
    }

    private fun advance(dt: Long) {
        elapsed += dt
        if (elapsed < STEP_MS) return
        phase += (elapsed / STEP_MS).toInt()
        elapsed %= STEP_MS
        applyBulbs()
    }

    /** Whether bulb [i] is lit in the current step of the chase. */
    fun isBulbLit(i: Int): Boolean = (i + phase) % 3 != 0

    private fun updateVisibility() {
        container.isVisible = newYearMonitor?.isNewYear == true
    }

    fun updateLight(colorMatrix: FloatArray, isNight: Boolean) {
        this.colorMatrix = colorMatrix
        this.isNight = isNight
        applyBulbs()
    }

    private fun applyBulbs() {
        val matrix = colorMatrix ?: return
        val bulbs = container.children
        for (i in bulbs.indices) {
            val bulb = bulbs[i]
            if (isNight && isBulbLit(i)) {
                bulb.setColorTransform(null)
            } else {
                DisplayUtil.applyColorTransform(bulb, matrix)
            }
        }
    }

    fun dispose() {
        isPlay = false
        newYearMonitor = null
    }

    companion object {
        const val STEP_MS = 400L
    }
}
