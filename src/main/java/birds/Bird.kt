package birds

import color.ColorTransforms
import random.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureRegion

/**
 * A flock of birds crossing the view: each bird flaps through the wing frames [regions] and the
 * flock flies from one side of its x range to the other at [moveSpeed] px a frame (60 frames a
 * second), then comes back the other way after [randomize]. It moves on the renderer's frame
 * ticker while played, or on [tick]; all birds take the colour transform [tint].
 */
class Bird(private val regions: Array<TextureRegion>, private val renderer: MpPixiRenderer) : DisplayContainer() {
    /** How far the birds spread around the flock's centre, px. */
    var spread = 20f
    /** Random shift of each bird's flap phase, ms. */
    var timeRnd = 20f
    var moveSpeed = 2f
    val tint: FloatArray = ColorTransforms.create()
    private var type = "crow"
    private var flockSize = 0
    private var minX = 0f
    private var maxX = 0f
    /** 1 flies to the right, -1 to the left. */
    var direction = 1
        private set
    private var playing = false
    private val birds = ArrayList<Member>()

    private class Member(val image: Bitmap2, var dx: Float, var dy: Float, var phaseMs: Float)

    private val tickListener = EventListener<Long> { dt -> tick(dt) }

    fun setType(value: String) {
        type = value
    }

    /** Milliseconds a wing frame shows: crows flap slower than small birds. */
    private fun frameMs(): Float = if (type == "crow") 110f else 70f

    fun getFlockSize(): Int = flockSize

    /** Keeps [n] birds in the flock, adding or removing the last ones. */
    fun setFlockSize(n: Int) {
        flockSize = n
        while (birds.size > n) {
            val m = birds.removeAt(birds.size - 1)
            removeChild(m.image)
            m.image.dispose()
        }
        while (birds.size < n) {
            val r = Random2.generator
            val image = Bitmap2(if (regions.isEmpty()) null else regions[0])
            val m = Member(image, (r.nextFloat() - 0.5f) * 2f * spread, (r.nextFloat() - 0.5f) * spread, r.nextFloat() * timeRnd)
            birds.add(m)
            addChild(image)
            DisplayUtil.applyColorTransform(image, tint)
        }
        layoutBirds()
    }

    /** The x range crossed: from -[margin] to [width] + [margin]. */
    fun setMinMaxX(width: Float, margin: Float) {
        minX = -margin
        maxX = width + margin
    }

    /** Picks a random direction and starts the flock at the side it comes from. */
    fun randomize() {
        val r = Random2.generator
        direction = if (r.nextBoolean()) 1 else -1
        x = if (direction == 1) minX else maxX
        for (m in birds) {
            m.dx = (r.nextFloat() - 0.5f) * 2f * spread
            m.dy = (r.nextFloat() - 0.5f) * spread
            m.phaseMs = r.nextFloat() * timeRnd
        }
        layoutBirds()
    }

    fun applyTint() {
        for (m in birds) DisplayUtil.applyColorTransform(m.image, tint)
    }

    fun isPlay(): Boolean = playing

    fun setPlay(value: Boolean) {
        if (playing == value) return
        playing = value
        if (value) renderer.ticker.onTick.add(tickListener) else renderer.ticker.onTick.remove(tickListener)
    }

    /** Moves the flock on by [dtMs]; past the end of its range it turns and crosses back. */
    fun tick(dtMs: Long) {
        x += direction * moveSpeed * dtMs / FRAME_MS
        if ((direction == 1 && x > maxX) || (direction == -1 && x < minX)) {
            randomize()
        }
        for (m in birds) {
            m.phaseMs += dtMs
            if (regions.size > 1) {
                val frame = (m.phaseMs / frameMs()).toInt() % regions.size
                m.image.region = regions[frame]
            }
        }
    }

    private fun layoutBirds() {
        for (m in birds) {
            m.image.x = m.dx
            m.image.y = m.dy
            m.image.scaleX = direction.toFloat()
        }
    }

    override fun dispose() {
        setPlay(false)
        parent?.removeChild(this)
        birds.clear()
        super.dispose()
    }

    companion object {
        private const val FRAME_MS = 1000f / 60f
    }
}
