package puff

import random.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.SizedObject
import timer.FrameTicker
import util.FloatRange
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Puffs of smoke or steam let out where this view stands. While emitting, a puff (a new [symbol]
 * instance) comes every [minDelay]..[maxDelay] ms, the less often the lower the [intensity], and
 * goes into the shared [container], so it stays in the world when the view moves on. A puff flies
 * away from the origin ([originX], [originY]: an offset from the view as the world is oriented,
 * whatever the view's mirroring; below it by default) at a speed of [speedRange] (px a 60th of a
 * second), slows down, drifts with the wind (m/s), grows across [sizeRange] (px) and fades from
 * [puffAlpha] times the [intensity]; in cold air it lasts longer. Sizes and speeds scale with the
 * view's own scale. Puffs move on the stage's frames while played.
 */
class PuffView(private val symbol: () -> DisplayObject, private val container: DisplayContainer) : DisplayContainer() {
    var originX = 0f
    var originY = 100f
    var intensity = 1f
    var minDelay = 300L
    var maxDelay = 600L
    var sizeRange = FloatRange(10f, 40f)
    var speedRange = FloatRange(0.5f, 1f)
    var puffAlpha = 0.5f

    /** The content the puffs are drawn in: colour transforms set on it tint them all. */
    fun getContent(): DisplayContainer = container

    private var temperature = 15f
    private var wind = 0f
    private var emitting = false
    private var play = false
    private var untilNext = 0L
    private var ticker: FrameTicker? = null
    private val puffs = ArrayList<Puff>()
    private val tempPoint = Point2()

    private class Puff(val ob: DisplayObject, val life: Float, val dx: Float, val dy: Float, val base: Float) {
        var age = 0f
        var x = 0f
        var y = 0f
        var alpha = 0f
    }

    private val tickListener = EventListener<Long> { dt -> tick(dt ?: 0L) }

    fun setTemperature(value: Float) {
        temperature = value
    }

    /** The wind, m/s (negative to the left). */
    fun setWind(value: Float) {
        wind = value
    }

    /** Puffs start to come out, the first one at once. */
    fun start() {
        untilNext = 0L
        emitting = true
    }

    /** Whether new puffs come out; the ones out fly to their end either way. */
    fun setEmitting(value: Boolean) {
        emitting = value
    }

    fun isActive(): Boolean = emitting

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        validateTicker()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        validateTicker()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        validateTicker()
    }

    private fun validateTicker() {
        val wanted = if (play && !isDisposed) stage?.renderer?.ticker else null
        if (wanted === ticker) return
        ticker?.onTick?.remove(tickListener)
        ticker = wanted
        wanted?.onTick?.add(tickListener)
    }

    /** Life of a puff, ms: 2 s in warm air, up to 5 s in frost. */
    private fun lifeMs(): Float = 2000f * (1f + ((15f - temperature) / 20f).coerceIn(0f, 1.5f))

    /** Moves the puffs on by [dtMs], lets out those due and drops the ones at their end. */
    fun tick(dtMs: Long) {
        if (emitting && intensity > 0f && stage != null) {
            untilNext -= dtMs
            if (untilNext <= 0L) {
                emit()
                val delay = minDelay + (Random2.nextFloat() * (maxDelay - minDelay)).toLong()
                untilNext = (delay / intensity.coerceAtLeast(0.1f)).toLong()
            }
        }
        val s = abs(scaleX)
        val i = puffs.iterator()
        while (i.hasNext()) {
            val p = i.next()
            p.age += dtMs
            if (p.age >= p.life) {
                p.ob.dispose()
                i.remove()
                continue
            }
            val t = p.age / p.life
            val step = dtMs * 0.06f * (1f - 0.7f * t)
            p.x += p.dx * step + wind * 6f * s * t * dtMs / 1000f
            p.y += p.dy * step
            val size = (sizeRange.min + (sizeRange.max - sizeRange.min) * t) * s / p.base
            p.ob.x = p.x
            p.ob.y = p.y
            p.ob.scaleX = size
            p.ob.scaleY = size
            p.ob.alpha = p.alpha * (if (t < 0.1f) t / 0.1f else 1f - (t - 0.1f) / 0.9f)
        }
    }

    private fun emit() {
        tempPoint.x = 0f
        tempPoint.y = 0f
        container.globalToLocal(localToGlobal(tempPoint, tempPoint), tempPoint)
        var dx = -originX
        var dy = -originY
        val d = sqrt(dx * dx + dy * dy)
        if (d == 0f) {
            dx = 0f
            dy = -1f
        } else {
            dx /= d
            dy /= d
        }
        val speed = (speedRange.min + Random2.nextFloat() * (speedRange.max - speedRange.min)) * abs(scaleX)
        val ob = symbol()
        val w = widthOf(ob)
        val base = if (w > 0f) w else 1f
        val p = Puff(ob, lifeMs() * (0.8f + 0.4f * Random2.nextFloat()), dx * speed, dy * speed, base)
        p.x = tempPoint.x
        p.y = tempPoint.y
        p.alpha = puffAlpha * intensity.coerceIn(0f, 1f)
        ob.x = p.x
        ob.y = p.y
        ob.alpha = 0f
        puffs.add(p)
        container.addChild(ob)
    }

    /** The width of [ob]'s picture: its widest picture or sized part (0 when it has none). */
    private fun widthOf(ob: DisplayObject): Float = when (ob) {
        is Bitmap2 -> ob.width * abs(ob.scaleX)
        is SizedObject -> ob.width
        is DisplayContainer -> ob.children.maxOfOrNull { widthOf(it) } ?: 0f
        else -> 0f
    }

    override fun doDispose() {
        play = false
        validateTicker()
        for (p in puffs) p.ob.dispose()
        puffs.clear()
        super.doDispose()
    }
}
