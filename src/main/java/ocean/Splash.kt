package ocean

import app.thunder.ColorTransformHelper
import color.ColorTransforms
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SolidRect
import kotlin.math.cos
import kotlin.math.sin

/**
 * A splash of water by a sea animal: once started, its [emitter] throws droplets up about its
 * direction; they fly under gravity and fade out. update() moves them on to the time given (s,
 * counted from the animal's jump); render() keeps them visible at the viewport's size.
 */
class Splash(val animal: OceanAnimal) : DisplayContainer() {
    class Emitter {
        /** How widely the droplets scatter about the direction (1: over the whole angle range). */
        var spread = 1f
        /** The droplets' size. */
        var scale = 1f
        /** Degrees from straight up, to the right when positive. */
        var angle = 0f
            private set
        /** Degrees the droplets may leave the direction by, either way. */
        var angleRange = 30f
            private set

        fun setDirection(angle: Float, range: Float) {
            this.angle = angle
            angleRange = range
        }
    }

    private class Drop(val dob: SolidRect, var vx: Float, var vy: Float)

    val emitter = Emitter()
    var splashScale = 1f
    /** The droplets' launch speed, times the base. */
    var speed = 1f

    var isStarted = false
        private set

    private val drops = ArrayList<Drop>()
    private var startTime = Float.NaN
    private var lastTime = Float.NaN

    fun start() {
        if (isStarted) return
        isStarted = true
        val n = (DROP_COUNT * splashScale).toInt().coerceAtLeast(1)
        // the drops are water in the light of the moment, at the animal's distance, as its body
        val water = ColorTransforms.create()
        ColorTransformHelper.applyTint(animal.context, water, animal.worldZ)
        for (i in 0 until 3) water[i + 4] += water[i] * (WATER_COLOR shr (16 - 8 * i) and 0xff) / 255f
        for (i in 0 until n) {
            val a = Math.toRadians((emitter.angle + (Math.random().toFloat() * 2f - 1f) * emitter.angleRange * emitter.spread).toDouble())
            val v = BASE_SPEED * speed * splashScale * (0.6f + 0.4f * Math.random().toFloat())
            val dob = SolidRect()
            dob.setSize(DROP_SIZE * emitter.scale, DROP_SIZE * emitter.scale)
            dob.setColorTransform(water)
            addChild(dob)
            drops.add(Drop(dob, (sin(a) * v).toFloat(), (-cos(a) * v).toFloat()))
        }
    }

    /** Moves the droplets on to [elapsed] (s). */
    fun update(elapsed: Float) {
        if (!isStarted) return
        if (startTime.isNaN()) {
            startTime = elapsed
            lastTime = elapsed
        }
        val dt = elapsed - lastTime
        lastTime = elapsed
        val age = elapsed - startTime
        val alpha = (1f - age / LIFE).coerceIn(0f, 1f)
        for (d in drops) {
            d.vy += GRAVITY * dt
            d.dob.x += d.vx * dt
            d.dob.y += d.vy * dt
            // Below the surface a droplet is gone.
            d.dob.isVisible = d.dob.y <= 0f && alpha > 0f
            d.dob.alpha = alpha
        }
    }

    /** Keeps the droplets at least a pixel or so at [viewportWidth]. */
    fun render(renderer: MpPixiRenderer, viewportWidth: Int) {
        val global = worldScale()
        if (global <= 0f) return
        val minSize = viewportWidth / 1000f / global
        val size = maxOf(DROP_SIZE * emitter.scale, minSize)
        for (d in drops) d.dob.setSize(size, size)
    }

    private fun worldScale(): Float {
        var s = 1f
        var ob: rs.lib.mp.pixi.DisplayObject? = this
        while (ob != null) {
            s *= Math.abs(ob.scaleX)
            ob = ob.parent
        }
        return s
    }

    companion object {
        private const val DROP_COUNT = 14
        private const val BASE_SPEED = 160f
        private const val GRAVITY = 500f
        private const val DROP_SIZE = 4f
        private const val LIFE = 1.2f
        private const val WATER_COLOR = 0xc8e4f0
    }
}
