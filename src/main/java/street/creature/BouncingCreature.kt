/*
 * A creature actor that can hop vertically and draw a shadow. startBounce stores the current
 * worldY as the base height; each tick then waits out pauseDuration, lifts worldY along a triangle
 * wave that peaks at amplitude, and restores the base once duration has passed. drawShadow plays a
 * randomly chosen sprite through the scene renderer, scaled by depth and placed by horizontal
 * screen position.
 */
package street.creature

import app.creature.CreatureActor
import sampling.RandomUtils
import welrivex.WelriVex
import math.MathUtils as MathUtil
import media.Metrics
import kotlin.math.abs

abstract class BouncingCreature(private val streetContext: StreetCreatureContext) : CreatureActor(streetContext) {
    val welriVex: WelriVex
        get() = this.streetContext.welriVex

    @JvmField
    var spriteNames: Array<String>?
    @JvmField
    var depthFactor: Float

    private var baseY = 0f
    private var amplitude = 40f
    private var duration = 250f
    private var pauseDuration = 0f
    private var bouncing = false
    private var elapsed = 0f
    fun startBounce() {
        // A second call during a hop is ignored, so the base height is never taken from a raised
        // position.
        if (bouncing) return

        baseY = worldY
        bouncing = true
        elapsed = 0f
    }

    protected fun drawShadow() {
        val renderer = landscapeView.scene().renderer()
        val names = spriteNames
        if (renderer != null && names != null) {
            val resolutionFactor = Metrics.current.factor()
            val spriteSize = resolutionFactor * depthFactor

            // scale falls off with the square of the distance relative to the street's scale
            val scale = if (!welriVex.scale.isNaN()) spriteSize * (welriVex.scale * welriVex.scale / (worldZ * worldZ)) else spriteSize
            val spriteName = RandomUtils.randomElement(names)
            val size = landscapeView.viewWidth()
            // horizontal screen position mapped to -1..1
            val relativeOffsetX = screenX / size * 2 - 1
            // Both arguments are clamped: the scale to 0..1 and the offset to -1..1, so positions
            // off screen still yield edge values.
            renderer.play("yolib/$spriteName", MathUtil.min(1f, MathUtil.max(0f, scale)), MathUtil.min(1f, MathUtil.max(-1f, relativeOffsetX)))
        }
    }

    fun setDuration(duration: Float) {
        this.duration = duration;
    }

    fun setPauseDuration(pauseDuration: Float) {
        this.pauseDuration = pauseDuration;
    }

    fun setAmplitude(amplitude: Float) {
        this.amplitude = amplitude;
    }

    override fun tick(timeDelta: Long) {
        super.tick(timeDelta)
        if (isDisposed) return

        if (bouncing) {
            elapsed += timeDelta.toFloat()
            val pl = elapsed - pauseDuration
            // While the pause runs, worldY stays at the base.
            if (pl < 0) return

            val p = pl / duration
            // Past the end of the hop, the creature lands exactly on baseY and can bounce again.
            if (p > 1f) {
                elapsed = 0f
                bouncing = false
                worldY = baseY
                return
            }
            // triangle wave: 0 at the ends, 1 at the middle of the bounce
            val l = 0.5f - abs(p - 0.5f)
            val l2 = 2 * l
            // Example: p = 0.25 gives l = 0.25 and l2 = 0.5, so amplitude 40 lifts the creature by
            // 20.
            worldY = baseY + amplitude * l2
        }
    }

    init {
        spriteNames = null
        depthFactor = 0.1f
    }
}
