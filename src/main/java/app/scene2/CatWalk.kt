/*
 * Animates a sprite that rises from StartY to targetY, holds there for a random time and then
 * sinks back, as a script driven by update. attach needs mc and the position fields set first; it
 * picks a sound, a hold time and an x, then adds the sprite. update subtracts each phase length
 * from the elapsed time in turn and calls finish after the third phase.
 */
package app.scene2

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import sampling.RandomUtils
import script.YachtMover
import util.FloatRange

class CatWalk(parent: DisplayContainer) : YachtMover() {
    lateinit var mc: DisplayObject
    private var delay = 0f
    @JvmField
    var SoundName: String? = null
    private var elapsed = 0f
    @JvmField
    var StartY = 0f
    @JvmField
    var StartX = 0f
    private val container = parent
    @JvmField
    var targetY = 0f
    @JvmField
    var endX = 100f
    private var inDuration = 100f
    private var outDuration = 100f

    override fun detach() {
        if (container.isDisposed) return
        container.removeChild(mc)
    }

    override fun attach() {
        elapsed = 0f
        this.SoundName = RandomUtils.randomElement(catSounds)
        this.delay = RandomUtils.sampleRange(catDelayRange())
        // The sprite is inset by a quarter of its width on each side before a random x is picked
        // between the two insets.
        val x0 = StartX + DisplayUtil.getWidth2(mc) / 4
        val x1 = endX - DisplayUtil.getWidth2(mc) / 4
        var x = RandomUtils.interpolate(x0, x1)
        mc.x = x
        mc.y = StartY
        container.addChild(mc)
    }

    override fun update(ms: Long) {
        elapsed += ms.toFloat()
        var t = elapsed - inDuration
        if (t < 0) {
            // With inDuration 100 and elapsed 25, t is -75, so the factor is 0.25 and y is a
            // quarter of the way from StartY to targetY.
            mc.y = StartY + (targetY - StartY) * (1 + t / inDuration)
            return
        }
        t -= delay
        if (t < 0) {
            mc.y = targetY
            return
        }
        t -= outDuration
        if (t < 0) {
            mc.y = targetY + (StartY - targetY) * (1 + t / outDuration)
            return
        }
        finish()
    }

    companion object {
        private val catSounds = arrayOf("cat-01")

        /** How long the cat stays in the window, ms. */
        private fun catDelayRange() = FloatRange(2000f, 60000f)
    }
}
