package particles

import random.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TextureRegion
import timer.FrameTicker

/**
 * Chimney smoke made of puffs: while emitting, a puff leaves the origin every [emitIntervalMs],
 * rises, grows and fades, and drifts with the wind (m/s, negative to the left), the more the
 * higher it is. Cold air makes the smoke rise faster and stay visible longer. It moves on the
 * frames of the stage renderer's ticker while played ([setPlay]), or on [tick].
 */
class PuffSmoke(private val regions: Array<TextureRegion>) : DisplayContainer() {
    /** Smoke of puffs of the one texture [region] (none drawn while it is null). */
    constructor(region: TextureRegion?) : this(if (region == null) emptyArray() else arrayOf(region))

    /** Starts emitting and playing by itself once on stage. */
    var autoPlay = true
    var emitIntervalMs = 400L
    private var wind = 0f
    private var temperature = 10f
    private var emitting = false
    private var playing = false
    private var sinceEmit = 0L
    private var ticker: FrameTicker? = null
    private val puffs = ArrayList<Puff>()

    private class Puff(val image: Bitmap2, var lifeMs: Float) {
        var age = 0f
        var x = 0f
        var y = 0f
        var riseSpeed = 0f
        var spin = 0f
    }

    private val tickListener = EventListener<Long> { dt -> tick(dt) }

    fun getWind(): Float = wind

    fun setWind(value: Float) {
        wind = value
    }

    fun getTemperature(): Float = temperature

    fun setTemperature(value: Float) {
        temperature = value
    }

    /** True while new puffs come out. */
    fun isRunning(): Boolean = emitting

    fun startEmitting() {
        emitting = true
    }

    private var startDelayMs = 0L

    /** Seconds from a start to the first puff. */
    fun setStartDelay(seconds: Float) {
        startDelayMs = (seconds * 1000).toLong()
    }

    /** The wind, m/s, as [getWind]. */
    var windSpeed: Float
        get() = wind
        set(value) {
            wind = value
        }

    /** Puffs come out. */
    fun isActive(): Boolean = emitting

    /** Starts: the first puff comes out after the start delay, and the puffs move. */
    fun start() {
        if (!emitting) sinceEmit = emitIntervalMs - startDelayMs
        startEmitting()
        setPlay(true)
    }

    /** Stops at once: no more puffs, the ones out are gone. */
    fun stop() {
        stopEmitting()
        for (p in puffs) {
            removeChild(p.image)
            p.image.dispose()
        }
        puffs.clear()
    }

    /** Puffs start to come out, each fading in as it rises. */
    fun fadeIn() = start()

    /** No more puffs; the ones out rise and fade away. */
    fun fadeOut() = stopEmitting()

    /** No new puffs; the ones out rise and fade to the end. */
    fun stopEmitting() {
        emitting = false
    }

    val puffCount: Int
        get() = puffs.size

    fun isPlay(): Boolean = playing

    fun setPlay(value: Boolean) {
        if (playing == value) return
        playing = value
        validateTicker()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (autoPlay) {
            startEmitting()
            playing = true
        }
        validateTicker()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        validateTicker()
    }

    private fun validateTicker() {
        val wanted = if (playing) stage?.renderer?.ticker else null
        if (wanted === ticker) return
        ticker?.onTick?.remove(tickListener)
        ticker = wanted
        wanted?.onTick?.add(tickListener)
    }

    /** Rise speed in px per second: 20 at 20 degrees and above, faster in colder air. */
    private fun riseSpeed(): Float = 20f + (20f - temperature).coerceIn(0f, 40f) * 0.75f

    /** Life of a puff in ms: 3 s in warm air, up to 9 s in frost, when the vapour condenses. */
    private fun lifeMs(): Float = 3000f + (15f - temperature).coerceIn(0f, 30f) * 200f

    /** Advances the smoke by [dtMs]: emits the puffs due, moves and fades them, drops the dead. */
    fun tick(dtMs: Long) {
        val dt = dtMs.toFloat()
        if (emitting) {
            sinceEmit += dtMs
            while (sinceEmit >= emitIntervalMs) {
                sinceEmit -= emitIntervalMs
                emit()
            }
        }
        val i = puffs.iterator()
        while (i.hasNext()) {
            val p = i.next()
            p.age += dt
            if (p.age >= p.lifeMs) {
                removeChild(p.image)
                p.image.dispose()
                i.remove()
                continue
            }
            val t = p.age / p.lifeMs
            p.y -= p.riseSpeed * dt / 1000f
            // the wind grows with height above the chimney
            p.x += wind * 4f * (0.3f + t) * dt / 1000f * 10f
            p.image.x = p.x
            p.image.y = p.y
            p.image.scaleX = 0.4f + 1.6f * t
            p.image.scaleY = p.image.scaleX
            p.image.rotation = p.spin * t
            p.image.alpha = if (t < 0.1f) t / 0.1f else 1f - (t - 0.1f) / 0.9f
        }
    }

    private fun emit() {
        val r = Random2.generator
        val region = if (regions.isEmpty()) null else regions[r.nextInt(regions.size)]
        val image = Bitmap2(region)
        val p = Puff(image, lifeMs() * (0.8f + 0.4f * r.nextFloat()))
        p.riseSpeed = riseSpeed() * (0.8f + 0.4f * r.nextFloat())
        p.x = (r.nextFloat() - 0.5f) * 4f
        p.spin = (r.nextFloat() - 0.5f) * 2f
        image.alpha = 0f
        puffs.add(p)
        addChild(image)
    }

    override fun doDispose() {
        setPlay(false)
        ticker?.onTick?.remove(tickListener)
        ticker = null
        puffs.clear()
        super.doDispose()
    }
}
