package app.stick

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureRegion
import timer.FrameTicker
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/**
 * A flag cloth showing [texture], hung by its edge at x 0 from y 0 down: [STRIPS] vertical strips
 * whose corners ride a wave running from the pole to the free edge, the free edge swinging most.
 * The wind (m/s, [setWindSpeed]) drives it: a stronger wind makes the wave higher (up to
 * [MAX_WIND]) and faster; a wind blowing to the left (negative) flies the cloth to the left of the
 * pole. Without wind the cloth stays still. It moves on its stage renderer's ticker.
 */
class FlagSprite(private val texture: MpTexture) : DisplayContainer() {
    private val strips = Array(STRIPS) { i ->
        val w = texture.width.toFloat() / STRIPS
        Bitmap2(TextureRegion(texture, Rect2(i * w, 0f, w, texture.height.toFloat())))
    }
    private var clothWidth = texture.width.toFloat()
    private var clothHeight = texture.height.toFloat()
    private var wind = 0f
    private var phase = 0f
    private var ticker: FrameTicker? = null
    private val tickListener = EventListener<Long> { dt -> tick(dt) }

    init {
        for (s in strips) addChild(s)
        layout()
    }

    fun setSize(w: Int, h: Int) {
        clothWidth = w.toFloat()
        clothHeight = h.toFloat()
        layout()
    }

    fun getWindSpeed(): Float = wind

    fun setWindSpeed(value: Float) {
        wind = value
        layout()
    }

    /** Moves the wave on by [dt] ms: 0.4 waves a second in a calm breeze, 0.1 more for each m/s. */
    fun tick(dt: Long) {
        if (wind == 0f) return
        phase = (phase + dt / 1000f * (0.4f + 0.1f * min(abs(wind), MAX_WIND)) * 2f * PI.toFloat()) % (2f * PI.toFloat())
        layout()
    }

    private fun waveY(x: Float): Float {
        // The wave is 1.5 lengths across the cloth; its height reaches 15% of the cloth at MAX_WIND.
        val amplitude = clothHeight * 0.15f * min(abs(wind), MAX_WIND) / MAX_WIND
        return amplitude * x * sin(phase - x * 3f * PI.toFloat())
    }

    private fun layout() {
        val side = if (wind < 0f) -1f else 1f
        for (i in strips.indices) {
            val a = i.toFloat() / STRIPS
            val b = (i + 1f) / STRIPS
            val ya = waveY(a)
            val yb = waveY(b)
            val s = strips[i]
            s.setVertex(0, side * a * clothWidth, ya)
            s.setVertex(1, side * b * clothWidth, yb)
            s.setVertex(2, side * b * clothWidth, clothHeight + yb)
            s.setVertex(3, side * a * clothWidth, clothHeight + ya)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        stopTicker()
        ticker = stage?.renderer?.ticker?.also { it.onTick.add(tickListener) }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        stopTicker()
    }

    private fun stopTicker() {
        ticker?.onTick?.remove(tickListener)
        ticker = null
    }

    override fun doDispose() {
        stopTicker()
        super.doDispose()
    }

    companion object {
        const val STRIPS = 8
        const val MAX_WIND = 10f
    }
}
