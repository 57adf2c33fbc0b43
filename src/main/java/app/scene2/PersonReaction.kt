/*
 * Shows a figure that grows and slides from one random x to another while fading in, stays for a
 * random delay, then shrinks, slides back and fades out before calling finish. attach needs mc,
 * scale, gender, mirrored, the edges and startY set first. It picks the sound by gender, then the
 * delay and the two x positions. update measures its phases from the accumulated elapsed time:
 * 3000 ms in, then the delay, then 1000 ms out.
 */
package app.scene2

import util.FloatRange
import core.Logger
import kotlin.math.min
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import sampling.RandomUtils
import script.YachtMover

class PersonReaction(parent: DisplayContainer) : YachtMover() {
    private var startY: Float = 0f
    var scale: Float = 1f
    private var minScale = 0.75f
    private var maxScale = 1f
    var groundY = 0f
    lateinit var mc: DisplayObject
    private var elapsed = 0f
    private var startX = 0f
    private var endX = 0f
    private var startDelay = 0f
    private var leftEdge = 0f
    var SoundName: String? = null
        private set
    var gender = 0
    private var rightEdge = 100f
    private var fadeInDuration = 3000f
    private var fadeOutDuration = 1000f
    private val container = parent

    fun setStartY(value: Float) {
        startY = value
    }

    fun setLeftEdge(value: Float) {
        leftEdge = value
    }

    fun setRightEdge(value: Float) {
        rightEdge = value
    }

    override fun detach() {
        if (container.isDisposed) return
        if (mc.parent != container) {
            Logger.error("bad parent, mc.parent=${mc.parent}")
            return
        }
        container.removeChild(mc)
    }

    override fun attach() {
        SoundName = RandomUtils.randomElement(if (gender == 1) manSounds else womanSounds)
        elapsed = 0f
        startDelay = RandomUtils.sampleRange(delayRange)
        // The full scale is applied first so that the width used for the x insets is measured at
        // full size. The sprite is shrunk to minScale afterwards.
        mc.scaleX = scale
        if (mirrored) {
            mc.scaleX = -mc.scaleX
        }
        mc.scaleY = scale
        val x0 = leftEdge + DisplayUtil.getWidth2(mc) / 4f
        val x1 = rightEdge - DisplayUtil.getWidth2(mc) / 4f
        mc.scaleX = if (mirrored) -scale * minScale else scale * minScale
        mc.scaleY = scale * minScale
        startX = RandomUtils.interpolate(x0, x1)
        endX = RandomUtils.interpolate(x0, x1)
        mc.x = startX
        mc.y = startY
        mc.alpha = 0f
        container.addChild(mc)
    }

    override fun update(ms: Long) {
        elapsed += ms.toFloat()
        var t = elapsed - fadeInDuration
        if (t < 0) {
            // k runs from 0 to 1. At elapsed 1500, k is 0.5, so the size is scale times 0.875 and
            // x is halfway from startX to endX.
            val k = 1 + t / fadeInDuration
            val s = scale * (minScale + (maxScale - minScale) * k)
            mc.scaleX = if (mirrored) -s else s
            mc.scaleY = s
            mc.x = startX + (endX - startX) * k
            mc.alpha = min(1f, k)
            return
        }
        t -= startDelay
        if (t < 0) return
        t -= fadeOutDuration
        if (t < 0) {
            val k1 = 1f
            // k again runs from 0 to 1, but size and alpha use 1 - k and x moves from endX back to
            // startX, which reverses the fade-in.
            val k = k1 + t / fadeOutDuration
            val s = scale * (minScale + (maxScale - minScale) * (k1 - k))
            mc.scaleX = if (mirrored) -s else s
            mc.scaleY = s
            mc.x = endX + (startX - endX) * k
            mc.alpha = min(1f, k1 - k)
            return
        }
        finish()
    }

    /**
     * When true, scaleX is negated everywhere it is set, including each frame, so the sprite stays
     * flipped horizontally.
     */
    var mirrored = false

    companion object {
        private val delayRange = FloatRange(2000f, 60000f)
        private val manSounds = arrayOf("man_gasp-01", "man_gasp-02")
        private val womanSounds = arrayOf("woman_hmm-01", "woman_hmm-02")
    }
}
